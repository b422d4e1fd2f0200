package app.ui

/** One option of an option selector sheet: the text shown and the value it stands for. */
class SelectorItem(val title: String, val value: Any? = null)
