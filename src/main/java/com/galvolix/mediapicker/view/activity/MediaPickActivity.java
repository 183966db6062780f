/*
 * Launches a media picker for either videos or audio, configured entirely through the intent
 * extras written by getMediaPickIntent. onCreate sets the layout, which lets the base class bind
 * the toolbar, marks the result as cancelled, shows an optional banner ad and builds the tab
 * pager: a list fragment for the media type, a browse fragment and, when the device can capture, a
 * record fragment. Fragments report a selection through onMediaClicked, which either opens the
 * target activity with the paths or returns them as this activity's result. Starting and ending an
 * action mode animates the tab strip between the primary and action-mode colors.
 */
package com.galvolix.mediapicker.view.activity;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galvolix.mediapicker.R;
import com.galvolix.mediapicker.util.AdHelper;
import com.galvolix.audiocutter.SofInputUtil;
import com.galvolix.mediapicker.view.fragment.AudioFragment;
import com.galvolix.mediapicker.view.fragment.BrowseFragment;
import com.galvolix.mediapicker.view.fragment.MediaFragment;
import com.galvolix.mediapicker.view.fragment.RecordFragment;
import com.galvolix.mediapicker.view.fragment.VideosFragment;
import com.galvolix.mediapicker.view.widget.PagerSlidingTabStrip;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A multiselecting file chooser for media like videos and audios
 */
public class MediaPickActivity extends MPickToolBarActivity implements MediaFragment.OnMediaClickListener {

	/**
	 * Stays null unless initAdBanner found a banner id and a connection, which is why every
	 * lifecycle method checks it before use.
	 */
	private AdView mAdBanner;
	private PagerSlidingTabStrip mTabs;
	private boolean mPagerInitiated = false;

	/**
	 * Single-select variant; it delegates with multiSelect set to false.
	 */
	public static Intent getMediaPickIntent(Context context, int mediaType, int placeHolder, Class targetClass, Bundle targetExtras,
			String bannerId) {
		return getMediaPickIntent(context, mediaType, placeHolder, targetClass, targetExtras, false, bannerId);
	}

	/**
	 * The extras written here are read back by initAdBanner, initPager and onMediaClicked.
	 * mediaType must be 0 (video) or 1 (audio), otherwise initPager throws during onCreate. The
	 * target class travels as a Serializable extra.
	 */
	public static Intent getMediaPickIntent(Context context, int mediaType, int placeHolder, Class targetClass, Bundle targetExtras,
			boolean multiSelect, String bannerId) {
		if (context == null) {
			throw new IllegalArgumentException("context should not be null");
		}

		Intent i = new Intent(context, MediaPickActivity.class);
		i.putExtra("ARG_MEDIA_TYPE", mediaType);
		i.putExtra("ARG_TARGET_CLASS", targetClass);
		i.putExtra("ARG_TARGET_EXTRAS", targetExtras);
		i.putExtra("ARG_BANNER_ID", bannerId);
		i.putExtra("ARG_MULTI_SELECT", multiSelect);
		i.putExtra("ARG_PLACE_HOLDER", placeHolder);

		return i;
	}

	private void handleAds() {
		initAdBanner();
	}

	private boolean hasAudioRecorder() {
		// resolveActivity returns null when no installed activity handles the action, so the
		// record tab is offered only where some app can record sound.
		Intent recorderIntent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
		return recorderIntent.resolveActivity(getPackageManager()) != null;
	}

	private boolean hasCamera() {
		Intent videoCaptureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		// Both a handler for video capture and some camera hardware feature are required before
		// the video record tab is added.
		return videoCaptureIntent.resolveActivity(getPackageManager()) != null
				&& getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
	}

	private void initAdBanner() {
		final String adId = getIntent().getStringExtra("ARG_BANNER_ID");
		// A null or empty id, or no connection, hides the container and leaves mAdBanner null.
		if (TextUtils.isEmpty(adId) || !isConnected(this)) {
			findViewById(R.id.banner_container).setVisibility(View.GONE);
			return;
		}

		findViewById(R.id.banner_container).setVisibility(View.VISIBLE);

		mAdBanner = new AdView(this);
		mAdBanner.setAdSize(AdSize.SMART_BANNER);
		mAdBanner.setAdUnitId(adId);
		FrameLayout.LayoutParams params =
				new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		final FrameLayout parent = (FrameLayout) findViewById(R.id.banner_container);
		// Clearing first keeps the container to a single banner child.
		parent.removeAllViews();
		parent.addView(mAdBanner, params);

		AdHelper.loadBannerAd(mAdBanner, new AdListener() {
			@Override
			public void onAdLoaded() {
				mAdBanner.setVisibility(View.VISIBLE);
				// The cast assumes the container sits in a LinearLayout; once an ad loads, its
				// height becomes wrap content so the banner can be measured.
				LinearLayout.LayoutParams p = ((LinearLayout.LayoutParams) parent.getLayoutParams());
				p.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			}
		});
	}

	private void initPager() {
		// The -1 default falls through to the default branch below and throws.
		int mediaType = getIntent().getIntExtra("ARG_MEDIA_TYPE", -1);

		mTabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		final ViewPager pager = (ViewPager) findViewById(R.id.pager);
		final ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());

		Fragment f;
		int nTitle = R.string.mpick_audio;
		Bundle b = new Bundle();
		// The multi-select flag from the launching intent is passed on to the list fragment.
		b.putBoolean("ARG_MULTI_SELECT", getIntent().getBooleanExtra("ARG_MULTI_SELECT", false));
		// media type 0 is video, 1 is audio
		switch (mediaType) {
			case 0:
				f = new VideosFragment();
				f.setArguments(b);
				nTitle = R.string.mpick_videos;
				break;
			case 1:
				f = new AudioFragment();
				// Only the audio fragment receives the placeholder, defaulting to 0.
				b.putInt("ARG_PLACE_HOLDER", getIntent().getIntExtra("ARG_PLACE_HOLDER", 0));
				f.setArguments(b);
				break;
			default:
				throw new IllegalArgumentException(mediaType + " is unknown data type");
		}

		adapter.addFrag(f, getString(nTitle));
		// Tab order is the list, then browse, then the optional record tab; for example video with
		// a camera gives 3 pages, and video without one gives 2.
		adapter.addFrag(BrowseFragment.newInstance(mediaType), getString(R.string.mpick_other));

		if (mediaType == 0 && hasCamera()) {
			adapter.addFrag(RecordFragment.newInstance(0), getString(R.string.mpick_record));
		} else if (mediaType == 1 && hasAudioRecorder()) {
			adapter.addFrag(RecordFragment.newInstance(1), getString(R.string.mpick_record));
		}

		// A limit equal to the page count keeps every page alive, so all fragments in the adapter
		// list stay created while swiping.
		pager.setOffscreenPageLimit(adapter.getCount());
		pager.setAdapter(adapter);
		mTabs.setViewPager(pager);

		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageScrollStateChanged(int state) {
			}
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			public void onPageSelected(int position) {
				SofInputUtil.hideInputMethod(MediaPickActivity.this);
				//trigger page changed
				for (MediaFragment fragment : (List<MediaFragment>) adapter.getList()) {
					fragment.onPageChanged();
				}
			}
		});

		mTabs.setOnTabClickListener(new PagerSlidingTabStrip.OnTabClickListener() {
			public void onTabClick(int position) {
				// Only a tap on the tab that is already selected counts as a reselect; taps on
				// other tabs just switch pages.
				if (pager.getCurrentItem() == position) {
					//trigger reselect tab
					MediaFragment fragment = (MediaFragment) adapter.getItem(position);
					fragment.onReselectTab();
				}
			}
		});

		mPagerInitiated = true;
	}

	@Override

	public void finish() {
		SofInputUtil.hideInputMethod(this);
		super.finish();
	}

	boolean isConnected(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean connected = true;
		try {
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			// A null NetworkInfo means no active network, so it reports not connected.
			connected = networkInfo != null && networkInfo.isConnected();
		} catch (RuntimeException e) {
			// assume connected when the state can't be read
		}

		return connected;
	}

	@SuppressWarnings("deprecation")
	public void onActionModeFinished() {
		// Reverses startSupportActionMode: tabs fade from the action-mode color back to the
		// primary color over 300 ms, while the status bar color on API 21+ changes at once.
		int colorFrom = ContextCompat.getColor(this, R.color.mpick_actionModeColorPrimary);
		int colorTo = ContextCompat.getColor(this, R.color.mpick_colorPrimary);
		ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
		colorAnimation.setDuration(300);
		colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animator) {
				mTabs.setBackgroundColor((Integer) animator.getAnimatedValue());
			}
		});

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			if (window != null)
				window.setStatusBarColor(ContextCompat.getColor(this, R.color.mpick_colorPrimaryDark));
		}

		colorAnimation.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mpick_activity_media);
		// Defaults to RESULT_CANCELED so leaving without a selection reports cancellation.
		setResult(RESULT_CANCELED, null);

		handleAds();
		// Runs after setContentView so the tab strip and pager views exist.
		initPager();
	}

	@Override
	protected void onDestroy() {
		if (mAdBanner != null) {
			mAdBanner.destroy();
		}

		super.onDestroy();
	}

	@Override
	public void onMediaClicked(String... filePaths) {
		SofInputUtil.hideInputMethod(this);
		// Null paths just close the picker, keeping the cancelled result set in onCreate.
		if (filePaths == null) {
			finish();
			return;
		}

		// With a target class the picker starts that activity and does not finish itself here.
		Class targetClass = (Class) getIntent().getSerializableExtra("ARG_TARGET_CLASS");
		if (targetClass != null) {
			Bundle target_extras = getIntent().getBundleExtra("ARG_TARGET_EXTRAS");
			Intent i = new Intent(MediaPickActivity.this, targetClass);
			if (target_extras != null) {
				// The caller's extras are copied first, so the "data" list put below replaces any
				// extra of that key.
				i.putExtras(target_extras);
			}

			if (!getIntent().getBooleanExtra("ARG_MULTI_SELECT", false)) {
				// Single select uses only the first path; an empty array would throw
				// ArrayIndexOutOfBoundsException.
				i.setData(Uri.parse(filePaths[0]));
			} else {
				i.putStringArrayListExtra("data", new ArrayList<>(Arrays.asList(filePaths)));
			}

			// Marks the launched intent as carrying picked data.
			i.putExtra("ARG_RETURN_DATA", true);
			startActivity(i);
		} else {
			Intent intent = new Intent();
			if (!getIntent().getBooleanExtra("ARG_MULTI_SELECT", false)) {
				intent.setData(Uri.parse(filePaths[0]));
			} else {
				intent.putStringArrayListExtra("data", new ArrayList<>(Arrays.asList(filePaths)));
			}

			// Without a target, the paths go back to the caller as a Uri (single) or a "data"
			// string list (multi).
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	@Override
	protected void onPause() {
		// The banner is paused before super.onPause.
		if (mAdBanner != null) {
			mAdBanner.pause();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		// The banner is resumed before super.onResume.
		if (mAdBanner != null) {
			mAdBanner.resume();
		}
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@SuppressWarnings("deprecation")
	@Override
	public ActionMode startSupportActionMode(ActionMode.Callback callback) {
		// The color change runs only when super actually started a mode, so a null mode leaves the
		// tabs untouched.
		ActionMode mode = super.startSupportActionMode(callback);
		if (mode != null) {
			int colorFrom = ContextCompat.getColor(this, R.color.mpick_colorPrimary);
			int colorTo = ContextCompat.getColor(this, R.color.mpick_actionModeColorPrimary);
			ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
			colorAnimation.setDuration(300);
			colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@Override
				public void onAnimationUpdate(ValueAnimator animator) {
					mTabs.setBackgroundColor((Integer) animator.getAnimatedValue());
				}
			});

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				Window window = getWindow();
				if (window != null) {
					window.setStatusBarColor(ContextCompat.getColor(this, R.color.mpick_actionModeColorPrimaryDark));
				}
			}

			colorAnimation.start();
		}

		return mode;
	}

	private class ViewPagerAdapter extends FragmentPagerAdapter {
		/**
		 * Raw parallel lists: a title sits at the same index as its fragment, and addFrag keeps
		 * them in step.
		 */
		private final List mFragmentList = new ArrayList<>();
		private final List mFragmentTitleList = new ArrayList<>();

		ViewPagerAdapter(FragmentManager supportFragmentManager) {
			super(supportFragmentManager);
		}

		private List getList() {
			return mFragmentList;
		}

		void addFrag(Fragment fragment, String title) {
			mFragmentList.add(fragment);
			mFragmentTitleList.add(title);
		}

		@Override
		public int getCount() {
			return mFragmentList.size();
		}

		@Override
		public Fragment getItem(int position) {
			// Positions past the end return null rather than throwing.
			return position >= mFragmentList.size() ? null : (Fragment) mFragmentList.get(position);
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes ViewPager treat every page as changed on notifyDataSetChanged,
			// so pages are rebuilt.
			return PagerAdapter.POSITION_NONE;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// No bounds check; it relies on position being valid for both lists.
			return (CharSequence) mFragmentTitleList.get(position);
		}
	}
}
