package l0;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * The base of the app's section fragments: it keeps the context it is attached to and inflates a
 * section's layout into the activity's section container.
 */
public abstract class BaseFragment extends Fragment {
    protected Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    public View inflateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int layoutRes) {
        return inflater.inflate(layoutRes, container, false);
    }
}
