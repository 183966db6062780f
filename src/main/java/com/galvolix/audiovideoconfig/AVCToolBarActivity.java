/*
 * Base activity that makes the toolbar of each layout passed to setContentView the action bar,
 * titled with avc_title. Subclasses build menus in onCreateOpMenu; the final onCreateOptionsMenu
 * calls it and then keeps the menu in mOptionsMenu.
 */
package com.galvolix.audiovideoconfig;

import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public abstract class AVCToolBarActivity extends AppCompatActivity{


    private Menu mOptionsMenu;
    Toolbar mToolbar;

    private void setCustomActionBar() {
        mToolbar.setTitle(getString(R$string.avc_title));
        mToolbar.setContentInsetStartWithNavigation(0);
        setSupportActionBar(mToolbar);
    }

    @SuppressWarnings("WeakerAccess")
    public boolean onCreateOpMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        boolean retVal;
        retVal=onCreateOpMenu(menu);
        mOptionsMenu = menu;
        return retVal;
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // The layout must hold a Toolbar with this id; if it is missing, the field is null and
        // setCustomActionBar fails on it.
        mToolbar = findViewById(R$id.toolbar);
        setCustomActionBar();
    }

    /**
     * Ignored until setContentView has found the toolbar.
     */
    public void setTitle(String title) {

        if (mToolbar != null) {
            mToolbar.setTitle(title);
        }
    }

}
