/*
 * Wraps the activity's support FragmentManager to place fragments in fragment_container and to
 * read and unwind its back stack. Each fragment is tagged with its simple class name, and its back
 * stack entry is named with the same tag; getTop relies on this to map the newest entry back to
 * its fragment. removeAll and removeUntilClassName pop one entry at a time through remove until
 * getTop or the class check stops them.
 */
package com.pridalor.nm.util;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.pridalor.nm.R;
import com.pridalor.nm.view.LoginFragment;
import com.pridalor.nm.view.StartupActivity;

import java.util.List;

public class FragmentUtil {
    public static void replace(FragmentActivity activity, androidx.fragment.app.Fragment fragment, Boolean addToBackStack) {
        try {
            // Clearing the whole back stack first makes the new fragment the only one that Back
            // can return to.
            activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            String tag = fragment.getClass().getSimpleName();
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            ft.replace(R.id.fragment_container, fragment, tag);
            // Without a back stack entry, getTop cannot find this fragment.
            if (addToBackStack) {
                ft.addToBackStack(tag);
            }
            ft.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void add(FragmentActivity activity, androidx.fragment.app.Fragment fragment, Boolean addToBackStack) {
        String tag = fragment.getClass().getSimpleName();
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        // Unlike replace, this keeps the current fragment underneath and leaves the back stack as
        // it is.
        ft.add(R.id.fragment_container, fragment, tag);
        if (addToBackStack) {
            ft.addToBackStack(tag);
        }
        ft.commit();
    }

    public static void remove(FragmentActivity activity) {
        try {
            // The pop happens at once rather than being scheduled, so the fragment found next is
            // already the new top; on an empty stack it simply returns false.
            activity.getSupportFragmentManager().popBackStackImmediate();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (activity instanceof StartupActivity) {
            Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            // A LoginFragment on top leaves the bottom menu alone; any other fragment, or null, is
            // passed to StartupActivity.
            if ((f instanceof LoginFragment)) return;
            ((StartupActivity) activity).onShowBottomMenu(f);
        }
    }

    public static void removeAll(FragmentActivity activity) {
        try {
            // The loop also ends when the top entry's tag no longer finds a fragment, even if
            // entries remain.
            while (true) {
                Fragment f = getTop(activity);
                if (f == null) {
                    break;
                }
                remove(activity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void removeUntilClassName(FragmentActivity activity, String className) {
        try {
            while (true) {
                FragmentManager fragmentManager = activity.getSupportFragmentManager();
                // On an empty back stack, getBackStackEntryAt(-1) throws and the catch ends the
                // loop.
                Fragment f = fragmentManager.findFragmentByTag(fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName());
                if (f == null) {
                    break;
                }
                if (f.getClass().getSimpleName().equals(className)) {
                    break;
                }
                remove(activity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Fragment getTop(FragmentActivity activity) {
        Fragment f = null;
        try {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            // Returns null, after logging, when the back stack is empty.
            f = fragmentManager.findFragmentByTag(fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return f;
    }

    public static Boolean amITop(FragmentActivity activity, Fragment fragment) {
        Fragment f = getTop(activity);
        return (f == fragment);
    }

    public static Boolean stackContainsClassName(FragmentActivity activity, String className) {
        try {
            FragmentManager fragmentManager = activity.getSupportFragmentManager();
            List<Fragment> fragments = fragmentManager.getFragments();
            // Checks every fragment the manager currently holds, not only those with back stack
            // entries.
            for (Fragment fragment : fragments) {
                if (fragment.getClass().getSimpleName().equals(className)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
