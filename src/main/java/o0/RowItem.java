package o0;

/** A row of a list screen that a RowClickListener hands back to its screen when the row is clicked. */
public interface RowItem {
}
