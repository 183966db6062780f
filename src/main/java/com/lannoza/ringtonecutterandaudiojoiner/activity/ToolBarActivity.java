/*
 * Base activity that takes the view with id toolbar from the layout and installs it as the support
 * action bar. Title calls are routed to that toolbar. onCreateOptionsMenu is final and delegates
 * to onCreateOpMenu, keeping the Menu it receives. Title setters do nothing until setContentView
 * has found a toolbar.
 */
package com.lannoza.ringtonecutterandaudiojoiner.activity;

import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.lannoza.ringtonecutterandaudiojoiner.R;

public abstract class ToolBarActivity extends AppCompatActivity {
    Toolbar mToolbar;
    private Menu mOptionsMenu;

    public boolean onCreateOpMenu(Menu menu) {
        return false;
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        boolean result = onCreateOpMenu(menu);
        mOptionsMenu = menu;
        return result;
    }

    @Override
    public void setTitle(int title) {
        if (mToolbar != null) {
            mToolbar.setTitle(title);
        }
    }

    public void setTitle(final String text) {
        if (mToolbar != null) {
            mToolbar.setTitle(text);
        }
    }

    /**
     * mToolbar is looked up only here, so setTitle has no effect before this runs or when the
     * layout lacks R.id.toolbar.
     */
    @Override
    public void setContentView(int layResID) {
        super.setContentView(layResID);

        mToolbar = findViewById(R.id.toolbar);

        setCustomActionBar();

    }

    private void setCustomActionBar() {
        if (mToolbar != null) {
            mToolbar.setTitle(getString(R.string.app_name));
            // Removes the extra start inset shown next to a navigation icon.
            mToolbar.setContentInsetStartWithNavigation(0);
            setSupportActionBar(mToolbar);
        }
    }
}
