package com.galvolix.mediapicker.view.activity;

import android.view.Menu;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galvolix.mediapicker.R;

/**
 * Base Activity that sets up toolbar style activities. Other activities that want a toolbar style
 * to extend from this.
 */
public abstract class MPickToolBarActivity extends AppCompatActivity {

	/**
	 * Holds the menu captured in onCreateOptionsMenu.
	 */
	private Menu mOptionsMenu;
	Toolbar mToolbar;

	private void setCustomActionBar() {
		mToolbar.setTitle(getString(R.string.mpick_title));
		mToolbar.setContentInsetStartWithNavigation(0);
		setSupportActionBar(mToolbar);
	}

	/**
	 * Subclasses override this to fill the options menu; returning false keeps the menu hidden.
	 */
	public boolean onCreateOpMenu(Menu options) {
		return false;
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu options) {
		boolean created = onCreateOpMenu(options);
		mOptionsMenu = options;
		return created;
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);

		// Every layout passed here must contain a Toolbar with id toolbar, or setCustomActionBar
		// fails on null.
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setCustomActionBar();
	}
}
