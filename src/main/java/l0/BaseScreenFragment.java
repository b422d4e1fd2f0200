package l0;

/** The base of the sections that fill the whole screen (settings and the app's other screens). */
public abstract class BaseScreenFragment extends BaseFragment {
}
