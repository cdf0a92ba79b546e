package org.valdelor.Utils;

import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;

/**
 * A retained fragment without a view that keeps an activity's saved state across a configuration
 * change, so a large Bundle need not go through the system.
 */
public class SavedInstanceFragment extends Fragment {

    private static final String TAG = "SavedInstanceFragment";
    private Bundle data;

    public SavedInstanceFragment() {
        setRetainInstance(true);
    }

    /**
     * Returns the fragment held by the manager, adding one when there is none.
     */
    public static SavedInstanceFragment getInstance(FragmentManager fragmentManager) {
        SavedInstanceFragment fragment = (SavedInstanceFragment) fragmentManager.findFragmentByTag(TAG);
        if (fragment == null) {
            fragment = new SavedInstanceFragment();
            fragmentManager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss();
        }
        return fragment;
    }

    public void pushData(Bundle bundle) {
        data = bundle;
    }

    /**
     * Hands the kept state back once: a second call returns null.
     */
    public Bundle popData() {
        Bundle bundle = data;
        data = null;
        return bundle;
    }
}
