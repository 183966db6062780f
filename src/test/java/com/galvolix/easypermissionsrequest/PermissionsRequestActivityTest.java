/*
 * Exercises the storage permission screen end to end. Each request goes through
 * requestStoragePermissions, and the intent it starts is replayed into a new
 * PermissionsRequestActivity. The system's answer is simulated from the permissions the shadow
 * application holds, and the shadow package manager's rationale flag stands for whether the system
 * would offer a rationale. The tests cover a grant, a refusal that shows a rationale and asks
 * again, a permanent refusal that leads to the app's settings, and a cancel in the settings
 * prompt.
 */
package com.galvolix.easypermissionsrequest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionsRequestActivityTest {
    /**
     * The first message must appear in the rationale dialog and the second in the prompt that
     * leads to settings, as clickInDialog checks.
     */
    private static final String[] MESSAGES = {"Needed to list your audio", "Allow storage in Settings"};
    /**
     * The group the tests grant, deny and compare against the requested permissions; the first
     * test shows it is requested as READ_MEDIA_AUDIO and READ_MEDIA_VIDEO.
     */
    private final String[] storage = PermissionsRequestActivity.PERMISSION_STORAGE_GROUP;
    private Application app;
    private AppCompatActivity caller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Each test gets a fresh caller, so every request starts from a new activity.
        caller = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /** Starts the permission screen the way the picker asks for storage, with request code 10. */
    private PermissionsRequestActivity ask() {
        PermissionsRequestActivity.requestStoragePermissions(caller, MESSAGES, 10);
        ShadowActivity.IntentForResult started = shadowOf(caller).getNextStartedActivityForResult();
        assertEquals(10, started.requestCode);
        // setup runs the screen from create to resume, which is when it either asks the system or
        // finishes on its own.
        return Robolectric.buildActivity(PermissionsRequestActivity.class, started.intent).setup().get();
    }

    /** The system permission dialog answers; the permissions granted are those the app now holds. */
    private static void answer(PermissionsRequestActivity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            // Each result mirrors the current grants, so a test decides the answer by granting or
            // denying permissions before calling this.
            results[i] = PermissionsRequestActivity.hasPermissions(activity, request.requestedPermissions[i])
                    ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // The answer goes straight to the activity's callback, as the system would deliver it.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private void rationaleOffered(boolean offered) {
        for (String permission : storage) {
            // True means the system would offer a rationale, as after one refusal; false stands
            // for a refusal with "don't ask again".
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, offered);
        }
    }

    /** Checks the dialog shown and clicks one of its buttons. */
    private static void clickInDialog(String message, int button) {
        // Idling first lets a posted dialog show. Idling after the click lets the request, result
        // or finish it triggers take place.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // android.R.id.message is the TextView that AlertDialog uses for its message.
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void grantedStorageIsReportedToTheCaller() {
        PermissionsRequestActivity activity = ask();
        assertArrayEquals(new String[]{"android.permission.READ_MEDIA_AUDIO", "android.permission.READ_MEDIA_VIDEO"},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Granting before answering makes answer report every permission as granted.
        shadowOf(app).grantPermissions(storage);
        answer(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        // Asked again while granted: no system dialog, the grant comes straight back.
        activity = ask();
        // No system request was made: the screen saw the permissions already held.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void firstRefusalShowsRationaleThatAsksAgain() {
        rationaleOffered(true);
        PermissionsRequestActivity activity = ask();
        // With nothing granted, answer reports a denial, and with the rationale flag on, the
        // screen keeps running to show its explanation.
        answer(activity);
        assertFalse(activity.isFinishing());
        ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
        clickInDialog(MESSAGES[0], AlertDialog.BUTTON_POSITIVE);
        // A new request object shows that the positive button asked the system a second time.
        assertNotSame(first, shadowOf(activity).getLastRequestedPermission());

        // Refused again: no second rationale, the caller is told no.
        ShadowDialog.reset();
        answer(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void permanentRefusalLeadsToSettings() {
        // Refused with "don't ask again": the system offers no rationale.
        rationaleOffered(false);
        PermissionsRequestActivity activity = ask();
        // A denial with no rationale finishes with RESULT_CANCELED at once.
        answer(activity);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        // The next request skips the system dialog and points to the app's settings.
        activity = ask();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        clickInDialog(MESSAGES[1], AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        // The settings intent opens this app's details page, identified by a package URI.
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());

        // Back from settings with storage allowed: granted, and the next request asks the system again.
        shadowOf(app).grantPermissions(storage);
        // Settings returns RESULT_CANCELED, yet the screen reports OK, so it decides from the
        // permissions it now holds, not from the result code.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // With the permissions revoked again under the same conditions, a system request here
        // shows that the earlier permanent refusal was not kept.
        shadowOf(app).denyPermissions(storage);
        activity = ask();
        assertArrayEquals(storage, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void cancelInSettingsDialogReportsRefusal() {
        rationaleOffered(false);
        // The first request, answered with a denial and no rationale, sets up the permanent
        // refusal, so the next request goes to the settings prompt.
        answer(ask());
        PermissionsRequestActivity activity = ask();
        clickInDialog(MESSAGES[1], AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
