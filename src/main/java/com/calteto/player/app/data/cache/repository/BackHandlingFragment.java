/*
 * Lets a fragment that was pushed over another undo that push on back. handleBackPressed asks
 * BaseActivity.popFragment when the arguments name the hidden fragment, and onRemovedFromStack
 * removes this fragment and shows the hidden one again in one transaction.
 */
package com.calteto.player.app.data.cache.repository;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

/**
 * A fragment of BaseActivity's stack. One pushed over another by showFragment carries
 * "id_fragment" or "name_fragment" and leaves on back, showing again the fragment it hid.
 */
public class BackHandlingFragment extends Fragment {

    /**
     * False means nothing was handled, for a fragment without those arguments or outside a
     * BaseActivity, which leaves back handling to the caller.
     */
    public boolean handleBackPressed() {
        Bundle args = getArguments();
        if (args != null && (args.containsKey("id_fragment") || args.containsKey("name_fragment"))
                && getActivity() instanceof BaseActivity) {
            return ((BaseActivity) getActivity()).popFragment();
        }
        return false;
    }

    public void onRemovedFromStack(BaseActivity activity) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.remove(this);
        Bundle args = getArguments();
        if (args != null) {
            // getInt gives 0 for a missing key, so 0 matches no id; this fragment itself is
            // skipped even if it carries that id or tag.
            int hiddenId = args.getInt("id_fragment");
            String hiddenTag = args.getString("name_fragment");
            for (Fragment fragment : fragmentManager.getFragments()) {
                if (fragment != this && ((hiddenId != 0 && fragment.getId() == hiddenId)
                        || (hiddenTag != null && hiddenTag.equals(fragment.getTag())))) {
                    transaction.show(fragment);
                }
            }
        }
        transaction.commit();
    }
}
