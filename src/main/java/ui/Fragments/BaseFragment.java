/*
 * Base screen type holding the shared back button; both appearance hooks do nothing unless
 * overridden.
 */
package ui.Fragments;

import android.app.Fragment;
import android.widget.Button;

/**
 * Base of the app's screens. BaseActivity calls viewWillAppear before a fragment is shown and
 * viewDidAppear once it is the current one.
 */
public class BaseFragment extends Fragment {

    protected Button buttonBack;

    public void viewWillAppear() {
    }

    public void viewDidAppear() {
    }
}
