/*
 * Runs a permission request as its own activity and reports the outcome as its result code:
 * RESULT_OK once every requested permission is granted, RESULT_CANCELED otherwise. Callers start
 * it through the static requestPermissions helpers, which put a permissions array and a messages
 * array in the intent extras. onCreate chooses one of three paths based on denial flags stored in
 * shared preferences: ask the system directly, show a rationale dialog, or point the user to the
 * app settings screen. The result callbacks update those flags, and onResume finishes with
 * RESULT_OK as soon as the permissions turn out to be granted.
 */
package com.galvolix.easypermissionsrequest;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.Fragment;

import com.ipaulpro.afilechooser.utils.AndroidUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * PermissionsRequestActivity is transparent activity used to request permissions and incapsulate permissions checks.
 *
 * USAGE:
 *
 * String[] perms = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
 * String[] messages = new String[]{"Now application allowed to write to storage...", "You should always allow storage permission access..."};
 * if (PermissionsRequestActivity.hasPermissions(mContext, perms) return; // do staff
 * else PermissionsRequestActivity.requestPermissions(this, perm, messages, REQUEST_STORAGE_PERMISSIONS);
 *
 * override [activity or Fragment].onActivityResult and check result code to be == RESULT_OK
 */
public class PermissionsRequestActivity extends AppCompatActivity {
    /**
     * Permissions used by the storage helpers, chosen once when the class loads.
     */
    public static final String[] PERMISSION_STORAGE_GROUP;

    /**
     * Each stored denial key is this prefix followed by the full permission name.
     */
    private static final String PREFIX_DENIAL = "denied_";

    /**
     * The settings screen returns with this code to onActivityResult; the system permission dialog
     * returns with code 1 to onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_APP_INFO_SCREEN = 2;
    private static final int REQUEST_CODE_PERMISSION_REQUEST = 1;

    static {
        final List<String> storagePermissions = new ArrayList<>();
        // When isTOrLater holds, the group is the two media read permissions; otherwise it is read
        // storage, plus write storage when isQOrLater is false or external storage is in legacy
        // mode.
        if (AndroidUtil.isTOrLater) {
            storagePermissions.add("android.permission.READ_MEDIA_AUDIO");
            storagePermissions.add("android.permission.READ_MEDIA_VIDEO");
        } else {
            storagePermissions.add("android.permission.READ_EXTERNAL_STORAGE");
            if (!AndroidUtil.isQOrLater || Environment.isExternalStorageLegacy()) {
                storagePermissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
            }
        }
        PERMISSION_STORAGE_GROUP = storagePermissions.toArray(new String[0]);
    }

    /**
     * Opens this app's details page in settings, falling back to general settings if no activity
     * handles that intent; a failure of both is swallowed. Either screen returns through
     * onActivityResult.
     */
    private void goToSettingsScreen() {
        try {
            startActivityForResult(
                new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", getPackageName(), null)),
                REQUEST_CODE_APP_INFO_SCREEN);
        } catch (ActivityNotFoundException anfe) {
            try {
                startActivityForResult(new Intent("android.settings.SETTINGS"), REQUEST_CODE_APP_INFO_SCREEN);
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }

    /**
     * True only when every permission checks as granted, and an empty list gives true; a
     * RuntimeException from the check counts as not granted.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            int permissionState;
            try {
                permissionState = PermissionChecker.checkSelfPermission(context, permission);
            } catch (RuntimeException re) {
                return false;
            }
            if (permissionState != PermissionChecker.PERMISSION_GRANTED) {
                return false;
            }

        }
        return true;
    }

    public static boolean hasStoragePermissions(Context context) {
        return hasPermissions(context, PERMISSION_STORAGE_GROUP);
    }

    /**
     * Reads the flag written by saveUserDeniedPermission from the preferences file named after the
     * package; a missing key reads as false.
     */
    private boolean isPermDenied(String permission) {
        return getSharedPreferences(getPackageName(), MODE_PRIVATE).getBoolean(PREFIX_DENIAL + permission, false);
    }

    private void makeRequestPermissions(String[] requestPermissions) {
        ActivityCompat.requestPermissions(this, requestPermissions, REQUEST_CODE_PERMISSION_REQUEST);
    }

    /**
     * Used when a denial is stored and no rationale is offered, so the settings screen is left as
     * the route to grant. The dialog can close only through its buttons, and Cancel finishes with
     * the RESULT_CANCELED set in onCreate.
     */
    private void onDeniedPermanently(String errorMessage) {
        // No dialog is built for an activity that is already closing.
        if (isFinishing()) return;
        new AlertDialog.Builder(this).setTitle(null)
            .setMessage(errorMessage)
            .setPositiveButton(R$string.epr_request_permission_settings, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    goToSettingsScreen();
                }
            })
            .setNegativeButton(R$string.epr_request_permission_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    finish();
                }
            })
            .setCancelable(false)
            .create()
            .show();
    }

    /**
     * Requests for permissions and shows relational dialog when permission denied.
     * messages should have at least 2 items (relational and denied messages).
     * onActivityResult will be called with RESULT_OK if all requested permissions are granted, RESULT_CANCELED - otherwise.
     */
    public static void requestPermissions(
        Activity activity, String[] permissions, String[] messages, int requestCode) {
        // A null activity is ignored, so no result ever comes back. messages needs at least two
        // entries, or onCreate finishes at once with RESULT_CANCELED.
        if (activity != null) {
            activity.startActivityForResult(
                new Intent(activity, PermissionsRequestActivity.class)
                    .putExtra("permissions", permissions)
                    .putExtra("messages", messages), requestCode);
        }
    }

    public static void requestPermissions(
        Fragment fragment, String[] permissions, String[] messages, int requestCode) {
        if (fragment != null) {
            // The intent targets the fragment's host activity, but the result returns through the
            // fragment's own onActivityResult.
            fragment.startActivityForResult(
                new Intent(fragment.getActivity(), PermissionsRequestActivity.class)
                    .putExtra("permissions", permissions)
                    .putExtra("messages", messages), requestCode);
        }
    }

    public static void requestStoragePermissions(
        Activity activity, String[] messages, int requestCode) {
        requestPermissions(activity, PERMISSION_STORAGE_GROUP, messages, requestCode);
    }

    public static void requestStoragePermissions(
        Fragment fragment, String[] messages, int requestCode) {
        requestPermissions(fragment, PERMISSION_STORAGE_GROUP, messages, requestCode);
    }

    /**
     * commit writes synchronously, so the cleared flag is stored before the activity finishes.
     */
    private void resetPermissionState(String permission) {
        getSharedPreferences(getPackageName(), MODE_PRIVATE).edit()
            .remove(PREFIX_DENIAL + permission)
            .commit();
    }

    private void resetPermissionsState(String[] permissions) {
        for (String permission : permissions) {
            resetPermissionState(permission);
        }
    }

    private void saveUserDeniedPermission(String permission) {
        getSharedPreferences(getPackageName(), MODE_PRIVATE).edit().putBoolean(PREFIX_DENIAL + permission, true).commit();
    }

    /**
     * True when any one permission wants a rationale; an empty list gives false.
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String... permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Grant re-reads the permissions from the launching intent and asks the system again, and its
     * answer arrives in onRequestPermissionsResult. Cancel finishes with whatever result is set.
     */
    private void showRationale(String errorMessage) {
        if (isFinishing()) return;
        new AlertDialog.Builder(this).setTitle(null)
            .setMessage(errorMessage)
            .setPositiveButton(R$string.epr_request_permission_grant, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String[] perms = getIntent().getStringArrayExtra("permissions");
                    if (perms == null) {
                        finish();
                    } else {
                        makeRequestPermissions(perms);
                    }
                }
            })
            .setNegativeButton(R$string.epr_request_permission_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    finish();
                }
            })
            .setCancelable(false)
            .create()
            .show();
    }

    /**
     * True if any single permission has a stored denial flag, even when the others were never
     * denied.
     */
    private boolean userDeniedPermissionsPreviously(String[] permissions) {
        for (String permission : permissions) {
            if (isPermDenied(permission)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the return from settings is handled here. The permissions are checked again because
        // the user may have changed them there, and the activity finishes either way.
        if (requestCode == REQUEST_CODE_APP_INFO_SCREEN) {
            String[] requestedPermissions = getIntent().getStringArrayExtra("permissions");
            int result;
            if (hasPermissions(this, requestedPermissions)) {
                resetPermissionsState(requestedPermissions);
                result = RESULT_OK;
            } else {
                result = RESULT_CANCELED;
            }
            setResult(result);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // This default makes every early finish below report failure unless a later step sets
        // RESULT_OK.
        setResult(RESULT_CANCELED);
        Intent intent = getIntent();
        String[] permissions = intent.getStringArrayExtra("permissions");
        if (permissions == null) {
            finish();
            return;
        }
        // Already granted: finish with RESULT_OK without showing any UI.
        if (hasPermissions(this, permissions)) {
            setResult(RESULT_OK);
            finish();
            return;
        }

        String[] messages = intent.getStringArrayExtra("messages");
        // messages[0] is the rationale text and messages[1] the settings-dialog text, so fewer
        // than two entries ends the request as cancelled.
        if (messages == null || messages.length < 2) {
            finish();
            return;
        }

        // With no stored denial, the system dialog is shown straight away. After a stored denial,
        // a pending rationale shows messages[0] and lets the user ask again; if no rationale is
        // offered, messages[1] leads to settings.
        boolean shouldShowDialog = shouldShowRequestPermissionRationale(this, permissions);

        if (userDeniedPermissionsPreviously(permissions)) {
            if (shouldShowDialog) {
                showRationale(messages[0]);
            } else {
                onDeniedPermanently(messages[1]);
            }
        } else {
            makeRequestPermissions(permissions);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE_PERMISSION_REQUEST) {
            // The permissions come from the intent rather than the callback arguments, so the
            // check covers the full original set.
            String[] perms = getIntent().getStringArrayExtra("permissions");

            if (hasPermissions(this, perms)) {
                resetPermissionsState(perms);
                setResult(RESULT_OK);

            } else {
                // Captured before the loop writes new flags, because afterwards every denied
                // permission would already be flagged.
                boolean wasNotDenialBefore = !userDeniedPermissionsPreviously(perms);

                // Granted permissions lose their flag and denied ones gain it. For example, read
                // granted and write denied leaves only write flagged.
                for (String permission : perms) {
                    if (hasPermissions(this, permission)) {
                        resetPermissionState(permission);
                    } else {
                        saveUserDeniedPermission(permission);
                    }
                }

                // A rationale is offered only on a first denial, and returning here keeps the
                // activity open for that dialog. A repeated denial finishes with RESULT_CANCELED,
                // and the next launch takes onCreate's stored-denial path.
                if (wasNotDenialBefore && shouldShowRequestPermissionRationale(this, perms)) {
                    showRationale(getIntent().getStringArrayExtra("messages")[0]);
                    return;
                }

                setResult(RESULT_CANCELED);
            }
            finish();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isFinishing()) return;
        // Each resume checks again, for example after returning from settings. While permissions
        // are still missing, the activity stays open for the pending dialog or request; a full
        // grant clears the flags and finishes with RESULT_OK.
        String[] requestPermissions = getIntent().getStringArrayExtra("permissions");
        if (requestPermissions != null) {
            if (!hasPermissions(this, requestPermissions)) return;
            resetPermissionsState(requestPermissions);
            setResult(RESULT_OK);
        }
        // A missing permissions extra also ends here, with the result left as it was.
        finish();
    }
}
