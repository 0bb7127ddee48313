/*
 * Base fragment with a default back-press hook that returns false and typed access to
 * MainActivity.
 */
package lt.solderel.android.akropolis;

import org.holoeverywhere.app.Fragment;

public abstract class AkropolisFragment extends Fragment {

    public boolean onBackPressed() {
        return false;
    }

    public MainActivity getMainActivity() {
        return (MainActivity) this.getActivity();
    }
}
