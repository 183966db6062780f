/*
 * Base activity that, each time a layout is set, finds the toolbar view in it, gives it the
 * trimmer title and installs it as the action bar. Subclasses supply menu items through
 * onCreateOpMenu, while this class keeps the menu it was given.
 */
package com.galvolix.videotrimmer;

import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public abstract class VidTrimToolBarActivity extends AppCompatActivity {

    Toolbar mToolbar;
    private Menu mOptionsMenu;

    public VidTrimToolBarActivity() {
    }

    private void setCustomActionBar() {

        mToolbar.setTitle(getString(R.string.vtrim_title));
        mToolbar.setContentInsetStartWithNavigation(0);

        setSupportActionBar(mToolbar);
    }

    public boolean onCreateOpMenu(Menu menu) {
        return false;
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        boolean blRes = onCreateOpMenu(menu);
        mOptionsMenu = menu;
        return blRes;
    }


    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setCustomActionBar();
    }

    /**
     * Does nothing until setContentView has found the toolbar.
     */
    public void setTitle(String title) {
        if (mToolbar != null) {
            mToolbar.setTitle(title);
        }
    }
}
