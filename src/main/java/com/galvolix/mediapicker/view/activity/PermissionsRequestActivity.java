/*
 * Runs a transparent screen that asks for a set of runtime permissions and returns RESULT_OK only
 * when all of them are held. The caller passes the permissions and two messages through
 * createIntent: a rationale at index 0 and a settings prompt at index 1. A per-permission denied
 * flag in shared preferences tells a first request from a repeat. With no flag the system prompt
 * opens directly; otherwise a rationale or settings dialog comes first. Request code 1 marks the
 * system prompt and 2 the settings screen.
 */
package com.galvolix.mediapicker.view.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import lib.media.picker.R;

public class PermissionsRequestActivity extends AppCompatActivity {
    public static final String[] storagePermissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    public static Intent createIntent(Activity con, String[] permissions, String[] messages) {
        return new Intent(con, PermissionsRequestActivity.class)
                .putExtra("permissions", permissions)
                .putExtra("messages", messages);
    }

    /**
     * Returns true as soon as any one permission is due a rationale, and false for an empty list.
     */
    public static boolean shouldShowRationale(Activity con, String... permissions) {
        for(String perm : permissions)
            if(ActivityCompat.shouldShowRequestPermissionRationale(con, perm))
                return true;
        return false;
    }

    public static boolean hasStoragePermissions(Context con) {
        return hasPermissions(con, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * An empty list counts as granted. Any result other than PERMISSION_GRANTED, or a
     * RuntimeException from the check, fails the whole call.
     */
    public static boolean hasPermissions(Context con, String... permissions) {
        for(String perm : permissions) {
            int rc;
            try {
                rc = androidx.core.content.PermissionChecker.checkSelfPermission(con, perm);
            } catch (RuntimeException e) {
                return false;
            }
            if(rc != PackageManager.PERMISSION_GRANTED)
                return false;
        }

        return true;
    }

    /**
     * Flags live in the preference file named after the package, under "denied_" plus the
     * permission name; a missing key means never refused.
     */
    private boolean isDenied(String permission) {
        return getSharedPreferences(getPackageName(), Context.MODE_PRIVATE)
                .getBoolean("denied_" + permission, false);
    }

    /**
     * commit writes the flag synchronously, so it is already stored when the next check or dialog
     * runs.
     */
    @SuppressLint("ApplySharedPref")
    private void markDenied(String permission) {
        getSharedPreferences(getPackageName(), Context.MODE_PRIVATE)
                .edit()
                .putBoolean("denied_" + permission, true)
                .commit();
    }

    @SuppressLint("ApplySharedPref")
    private void clearDenied(String permission) {
        getSharedPreferences(getPackageName(), Context.MODE_PRIVATE)
                .edit()
                .remove("denied_" + permission)
                .commit();
    }

    private void clearDeniedAll(String[] permissions) {
        for(String perm : permissions)
            clearDenied(perm);
    }

    private boolean anyDenied(String[] permissions) {
        for(String perm : permissions)
            if(isDenied(perm))
                return true;
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // This is the default result for every exit below; only paths that confirm all permissions
        // replace it with RESULT_OK.
        setResult(RESULT_CANCELED);
        Intent intent = getIntent();
        final String[] permissions = intent.getStringArrayExtra("permissions");
        if(permissions==null) {
            finish();
        } else if(hasPermissions(this, permissions)) {
            setResult(RESULT_OK);
            finish();
        } else {
            String[] messages = intent.getStringArrayExtra("messages");
            // Both messages are required because the dialogs later read index 0 and 1 without
            // checking again.
            if(messages==null || messages.length<2) {
                finish();
                return;
            }
            boolean shouldShowRationale = shouldShowRationale(this, permissions);
            // A prior refusal leads to a dialog first: the rationale when the system says one is
            // due, otherwise the dialog that points to app settings.
            if(anyDenied(permissions)) {
                if(shouldShowRationale)
                    showRationaleDialog(messages[0]);
                else
                    showDeniedDialog(messages[1]);
            } else
                requestPermissions(permissions);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Checks the intent's full list again rather than the callback arrays, so a partial grant
        // still counts as a refusal.
        if (requestCode == 1) {
            String[] permissionsRequired = getIntent().getStringArrayExtra("permissions");
            if(hasPermissions(this, permissionsRequired)) {
                clearDeniedAll(permissionsRequired);
                setResult(RESULT_OK);
                finish();
            } else {
                // Read before the flags are updated, so it is true only when nothing had been
                // refused before this prompt. Example: after a first refusal with a rationale due,
                // the rationale appears; if the user refuses again, a flag now exists and the
                // screen closes canceled.
                boolean wasNotDenied = !anyDenied(permissionsRequired);
                for(String perm : permissionsRequired)
                    if(hasPermissions(this, perm))
                        clearDenied(perm);
                    else
                        markDenied(perm);

                if(wasNotDenied && shouldShowRationale(this, permissionsRequired)) {
                    // onCreate only reaches a request after checking that messages holds at least
                    // two entries.
                    showRationaleDialog(getIntent().getStringArrayExtra("messages")[0]);
                } else {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            }
        } else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void requestPermissions(String[] permissions) {
        ActivityCompat.requestPermissions(this, permissions, 1);
    }

    private void showRationaleDialog(String message) {
        // Nothing is shown on a finishing activity. A non-cancelable dialog leaves the two buttons
        // as the only way out, and Cancel finishes with the RESULT_CANCELED set in onCreate.
        if(!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(null);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.mpick_request_permission_grant, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String[] permissions = getIntent().getStringArrayExtra("permissions");
                    if(permissions==null)
                        finish();
                    else
                        requestPermissions(permissions);
                }
            });
            builder.setNegativeButton(R.string.mpick_request_permission_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.setCancelable(false);
            builder.create().show();
        }
    }

    private void showDeniedDialog(String message) {
        if(!isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(null);
            builder.setMessage(message);
            builder.setPositiveButton(R.string.mpick_request_permission_settings, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openAppSettings();
                }
            });
            builder.setNegativeButton(R.string.mpick_request_permission_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.setCancelable(false);
            builder.create().show();
        }
    }

    private void openAppSettings() {
        // Falls back to the general settings screen when nothing handles this app's details page.
        Intent settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null));
        if (settings.resolveActivity(getPackageManager()) == null) {
            settings = new Intent(Settings.ACTION_SETTINGS);
        }

        startActivityForResult(settings, 2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores the settings result code and checks the permissions again directly, clearing the
        // flags only when all are granted.
        if(requestCode==2) {
            String[] permissionsRequired = getIntent().getStringArrayExtra("permissions");
            int rc = RESULT_CANCELED;
            if(hasPermissions(this, permissionsRequired)) {
                rc = RESULT_OK;
                clearDeniedAll(permissionsRequired);
            }
            setResult(rc);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs on return from the prompt or from settings. It leaves any open dialog in place
        // until every permission is held, then finishes with RESULT_OK.
        if(isFinishing())
            return;
        String[] permissionsRequired = getIntent().getStringArrayExtra("permissions");
        if(permissionsRequired!=null) {
            if (!hasPermissions(this, permissionsRequired)) {
                return;
            }
            clearDeniedAll(permissionsRequired);
            setResult(RESULT_OK);
        }
        finish();
    }
}
