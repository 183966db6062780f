/*
 * Robolectric tests check the home screen. Its tool buttons start the right screens, the banner or
 * a background shows depending on connectivity, and the privacy menu item opens a web page. The
 * click helper presses a view on the screen held in the home field and returns the intent it
 * started, and assertPicker checks the extras that a media-picker intent carries. Each test builds
 * the screen into home before using either helper.
 */
package com.lannoza.ringtonecutterandaudiojoiner.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.galvolix.mediapicker.view.activity.MediaPickActivity;
import com.lannoza.ringtonecutterandaudiojoiner.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    /**
     * Assigned by each test before click is used; click reads the view and the started intent from
     * it.
     */
    private MainActivity home;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void eachButtonStartsItsScreen() {
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Cut goes through the picker with single selection; only Convert allows multiple picks.
        assertPicker(click(R.id.btn_cut), AfterCutActivity.class, false);
        assertPicker(click(R.id.btn_amplify), AmplifyActivity.class, false);
        assertPicker(click(R.id.btn_convert), ConvertActivity.class, true);
        assertPicker(click(R.id.btn_effects), EffectsActivity.class, false);
        // Join and Mix skip the picker and start their own screens directly, told apart by
        // ARG_MULTIPLE_TYPE 1 and 2.
        Intent join = click(R.id.btn_join);
        assertEquals(JoinActivity.class.getName(), join.getComponent().getClassName());
        assertEquals(1, join.getIntExtra("ARG_MULTIPLE_TYPE", 0));
        Intent mix = click(R.id.btn_mix);
        assertEquals(MixActivity.class.getName(), mix.getComponent().getClassName());
        assertEquals(2, mix.getIntExtra("ARG_MULTIPLE_TYPE", 0));
    }

    @Test
    public void bannerOnlineBackgroundOffline() {
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, home.findViewById(R.id.banner_container).getVisibility());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.background).getVisibility());

        // Clearing the active network makes the device look offline; a new screen is built because
        // the first one has already set its views.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.INVISIBLE, home.findViewById(R.id.banner_container).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.background).getVisibility());
    }

    @Test
    public void privacyMenuOpensThePolicyPage() {
        home = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // Idling the main looper lets work posted during setup run before the toolbar's menu is
        // read.
        ShadowLooper.idleMainLooper();
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        MenuItem policy = toolbar.getMenu().findItem(R.id.policy);
        assertNotNull(policy);
        // Returns true only if something handled the item.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.policy, 0));
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.policyhost.example/privacy-policy.html", view.getDataString());
    }

    private Intent click(int id) {
        // performClick returns true only when the view has a click listener.
        // getNextStartedActivity removes the intent it returns, so each call sees only the intent
        // from its own click.
        assertTrue(home.findViewById(id).performClick());
        return shadowOf(home).getNextStartedActivity();
    }

    /** The picker for one audio type, with the screen it hands the pick to and the banner id. */
    private void assertPicker(Intent pick, Class<?> target, boolean multi) {
        assertEquals(MediaPickActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(1, pick.getIntExtra("ARG_MEDIA_TYPE", 0));
        assertEquals(target, pick.getSerializableExtra("ARG_TARGET_CLASS"));
        // The picker passes no extra bundle on to the target screen.
        assertNull(pick.getBundleExtra("ARG_TARGET_EXTRAS"));
        // The default is the opposite of the expected value, so a missing extra fails the check.
        assertEquals(multi, pick.getBooleanExtra("ARG_MULTI_SELECT", !multi));
        assertEquals(R.drawable.ic_audio_placeholder, pick.getIntExtra("ARG_PLACE_HOLDER", 0));
        // The banner id must come from the app's string resource.
        assertEquals(app.getString(R.string.banner_ad_id), pick.getStringExtra("ARG_BANNER_ID"));
    }
}
