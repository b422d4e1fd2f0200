package o0;

/** An item of a list screen that an ItemClickListener hands back to its screen when it is clicked. */
public interface ListItem {
}
