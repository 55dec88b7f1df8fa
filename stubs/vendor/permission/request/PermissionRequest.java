/*
 * Stand-in for the runtime-permission library the app uses (XXPermissions-like), which Maven
 * Central does not serve: checks and requests real Android permissions through the activity's
 * result registry, and opens the app's settings page with request code 1025.
 */
package vendor.permission.request;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.activity.ComponentActivity;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public final class PermissionRequest {
    private static boolean debugMode;
    private static int requestCount;
    private final ComponentActivity activity;
    private final List<String> permissions = new ArrayList<>();

    private PermissionRequest(ComponentActivity activity) {
        this.activity = activity;
    }

    /** In debug mode a request without permissions fails loudly. */
    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static PermissionRequest with(ComponentActivity activity) {
        return new PermissionRequest(activity);
    }

    public PermissionRequest permission(String... names) {
        permissions.addAll(Arrays.asList(names));
        return this;
    }

    public void request(PermissionCallback callback) {
        if (permissions.isEmpty()) {
            if (debugMode) {
                throw new IllegalArgumentException("No permission requested");
            }
            return;
        }
        activity.getActivityResultRegistry().register("permission#" + requestCount++,
                new ActivityResultContracts.RequestMultiplePermissions(), result -> answer(result, callback))
                .launch(permissions.toArray(new String[0]));
    }

    private void answer(Map<String, Boolean> result, PermissionCallback callback) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        boolean never = false;
        for (String name : permissions) {
            if (Boolean.TRUE.equals(result.get(name))) {
                granted.add(name);
            } else {
                denied.add(name);
                never |= !ActivityCompat.shouldShowRequestPermissionRationale(activity, name);
            }
        }
        if (!granted.isEmpty()) {
            callback.onGranted(granted, denied.isEmpty());
        }
        if (!denied.isEmpty()) {
            callback.onDenied(denied, never);
        }
    }

    public static boolean isGranted(Context context, String... names) {
        for (String name : names) {
            // Every name goes through checkSelfPermission, whereas XXPermissions checks special
            // permissions such as all-files access or overlay permission in their own ways.
            if (ContextCompat.checkSelfPermission(context, name) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static void openPermissionSettings(Activity activity, String... names) {
        // The names argument is ignored, and the app details page opens for any permission,
        // whereas XXPermissions picks a settings page from the permissions given.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivityForResult(intent, 1025);
    }
}
