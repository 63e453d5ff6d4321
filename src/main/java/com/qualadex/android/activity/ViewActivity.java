/*
 * Base activity whose screens are fragments. Subclasses give the layout through getContentView. On
 * first creation, the launching intent's extras become a NavigationItemAsset, and FragmentFactory
 * turns it into the first fragment in R.id.container. The context, fragment manager and navigation
 * item are kept in protected fields for subclasses. The options menu comes from R.menu.main unless
 * inflateMenu is overridden, and showMessage shows long toasts.
 */
package com.qualadex.android.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.Toast;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.qualadex.android.Debug;
import com.qualadex.android.FragmentFactory;
import com.qualadex.android.R;
import com.qualadex.android.model.NavigationItemAsset;

/**
 * An activity that shows its screens as fragments, starting with the one its launching intent
 * asks for.
 */
public abstract class ViewActivity extends AppCompatActivity {

    /**
     * This activity while it lives; null once destroyed, so late callbacks can tell.
     */
    protected Context mContext;
    protected FragmentManager mFragmentManager;
    protected NavigationItemAsset mNavigationItemAsset;

    @LayoutRes
    public abstract int getContentView();

    public void inflateMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;
        mFragmentManager = getSupportFragmentManager();
        // getExtras is null for an intent without extras; NavigationItemAsset then uses an empty
        // bundle, whose user action reads as 0 and opens sign-in.
        mNavigationItemAsset = new NavigationItemAsset(getIntent().getExtras());

        // The layout has to be set before setFragment, because the transaction places the fragment
        // in R.id.container inside it.
        setContentView(getContentView());

        // A restored activity gets its screens back from the fragment manager.
        if (savedInstanceState == null) {
            FragmentFactory.setFragment(this, mNavigationItemAsset);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        inflateMenu(menu, getMenuInflater());
        // Returning true lets the inflated menu show.
        return true;
    }

    @Override
    protected void onDestroy() {
        Debug.v();

        // Cleared before super.onDestroy, so anything that checks mContext sees null from this
        // point on.
        mContext = null;
        super.onDestroy();
    }

    public void showMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    public void showMessage(@StringRes int messageId) {
        showMessage(getString(messageId));
    }
}
