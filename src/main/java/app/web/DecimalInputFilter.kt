package app.web

import android.text.InputFilter
import android.text.Spanned

/**
 * Lets a field hold a number with at most digitsBeforeZero whole digits and digitsAfterZero
 * decimals (none: no decimal point); an edit that would break that is refused.
 */
class DecimalInputFilter(private val digitsBeforeZero: Int, private val digitsAfterZero: Int) : InputFilter {

    private val pattern = Regex(
        if (digitsAfterZero > 0) "\\d{0,$digitsBeforeZero}(\\.\\d{0,$digitsAfterZero})?" else "\\d{0,$digitsBeforeZero}"
    )

    override fun filter(source: CharSequence, start: Int, end: Int, dest: Spanned, dstart: Int, dend: Int): CharSequence? {
        val result = dest.substring(0, dstart) + source.subSequence(start, end) + dest.substring(dend)
        return if (pattern.matches(result)) null else ""
    }
}
