/*
 * Base activity that installs the layout's toolbar as the support action bar each time
 * setContentView(int) runs, and sends titles to that toolbar. Subclasses build their menu in
 * onCreateOpMenu, because onCreateOptionsMenu is final and keeps the menu it receives.
 */
package com.galvolix.audioeffects.effects.activity;

import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galvolix.audioeffects.R;

public abstract class AudEFfectsToolBarActivity extends AppCompatActivity {

    Toolbar mToolbar;

    private Menu mOptionsMenu;

    private void setCustomActionBar() {
        mToolbar.setTitle(getString(R.string.app_name));
        mToolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(mToolbar);
    }

    public boolean onCreateOpMenu(Menu menu) {
        return false;
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        boolean success = onCreateOpMenu(menu);
        mOptionsMenu = menu;
        return success;
    }

    @Override
    public void setContentView(int resId) {
        super.setContentView(resId);
        // The toolbar is looked up once the layout has been set
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setCustomActionBar();
    }

    @Override
    public void setTitle(int resid) {
        // A title set before setContentView is dropped, because mToolbar is still null at that
        // point. The activity's own title is never set, since super is not called.
        if (mToolbar != null)
            mToolbar.setTitle(getString(resid));
    }

    public void setTitle(String title) {
        if (mToolbar != null)
            mToolbar.setTitle(title);
    }
}
