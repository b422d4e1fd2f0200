package app.ui;

/** A section that fills the screen with one of the app's other screens. */
public class ScreenFragment extends BaseHiltScreenFragment {
}
