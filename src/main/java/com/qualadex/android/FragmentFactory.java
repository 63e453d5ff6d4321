/*
 * Reads the user action int from a navigation item's bundle and picks the matching screen
 * fragment. It shows that fragment in R.id.container and pushes the change onto the back stack, so
 * Back returns to the previous screen. The same bundle becomes the fragment's arguments, which is
 * how the new screen builds its own navigation item.
 */
package com.qualadex.android;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.qualadex.android.activity.UserAccountActivity;
import com.qualadex.android.fragment.ResetPasswordFragment;
import com.qualadex.android.fragment.SignInFragment;
import com.qualadex.android.fragment.SignUpFragment;
import com.qualadex.android.fragment.UpdatePasswordFragment;
import com.qualadex.android.model.NavigationItemAsset;

/**
 * Shows the screen for a navigation item's user action on top of the activity's screen stack.
 */
public class FragmentFactory {

    public static void setFragment(@NonNull FragmentActivity activity, @NonNull NavigationItemAsset navigationItemAsset) {
        // getInt returns 0 when the key is absent, and 0 has no case below, so it falls to the
        // sign-in default.
        int userAction = navigationItemAsset.getExtraBundle().getInt(UserAccountActivity.KEY_USER_ACTION);
        Debug.v("userAction: %d", userAction);

        Fragment fragment;
        switch (userAction) {
            case 101:
                fragment = new SignUpFragment();
                break;
            case 103:
                fragment = new ResetPasswordFragment();
                break;
            case 106:
                fragment = new UpdatePasswordFragment();
                break;
            default:
                fragment = new SignInFragment();
                break;
        }
        fragment.setArguments(navigationItemAsset.getExtraBundle());

        // replace removes whatever fragment the container holds, and addToBackStack(null) records
        // the transaction without a name, so popping it brings the earlier fragment back.
        activity.getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.container, fragment)
            .addToBackStack(null)
            .commit();
    }
}
