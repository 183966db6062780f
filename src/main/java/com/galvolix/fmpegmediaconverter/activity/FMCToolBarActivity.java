/*
 * Base activity that installs the layout's toolbar as the support action bar whenever a layout is
 * set, and routes titles and option-menu creation through that toolbar. Subclasses must call
 * setContentView(int) with a layout holding R.id.toolbar before setting titles, because setTitle
 * does nothing while mToolbar is null.
 */
package com.galvolix.fmpegmediaconverter.activity;

import android.view.Menu;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galvolix.fmpegmediaconverter.R;

public abstract class FMCToolBarActivity extends AppCompatActivity {
    Toolbar mToolbar;
    private Menu mOptionsMenu;

    private void setCustomActionBar() {
        mToolbar.setTitle(getString(R.string.fmc_title));
        //remove the margin between home button and start the logo:
        mToolbar.setContentInsetStartWithNavigation(0);


        setSupportActionBar(mToolbar);
    }


    public abstract boolean onCreateOpMenu(Menu menu);

    /**
     * Final, so subclasses build menus only through onCreateOpMenu; the menu is stored after that
     * call returns.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {

        boolean r = onCreateOpMenu(menu);
        mOptionsMenu = menu;
        return r;

    }


    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);

        mToolbar = findViewById(R.id.toolbar);

        setCustomActionBar();

    }

    /**
     * Resolves the resource and passes it to the String overload, so the toolbar receives the
     * title.
     */
    @Override
    public void setTitle(@StringRes int titleId) {
        setTitle(getString(titleId));
    }

    public void setTitle(String title) {

        if (mToolbar != null) {
            mToolbar.setTitle(title);
        }

    }
}
