/*
 * Checks runtime permissions with ContextCompat.checkSelfPermission and records each outcome in a
 * DeviceLayerPermissionResult. Per-type checks map AUDIO to RECORD_AUDIO and VIDEO to CAMERA,
 * while the static essential check folds six fixed permissions into one result. Each check ANDs
 * into the result's success flag and appends the name of any permission not granted.
 */
package com.obrenor.minirtcsdk.devicelayer;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.Log;

public class DeviceLayerPermissionManager {

    private static String TAG = DeviceLayerPermissionManager.class.getName();
    private final Context context;

    DeviceLayerPermissionManager(@NonNull Context context) {
        // Keeps the application context, so the manager can outlive the component that created it.
        this.context = context.getApplicationContext();
    }

    public DeviceLayerPermissionResult hasPermissions(@NonNull EPermissionType permissionType) {
        DeviceLayerPermissionResult result = new DeviceLayerPermissionResult();
        switch (permissionType) {
            case AUDIO_PERMISSION:
                updateResultForPermission(context, result, Manifest.permission.RECORD_AUDIO);
                break;
            case VIDEO_PERMISSION:
                updateResultForPermission(context, result, Manifest.permission.CAMERA);
                break;
            default:
                // Any other type leaves the fresh result at success with no missing entries.
                Log.d(TAG, "hasPermissions " + permissionType + " unknown");
                break;
        }
        return result;
    }

    public static void updateResultForPermission(@NonNull final Context context, @NonNull DeviceLayerPermissionResult result, @NonNull String permission) {
        boolean permissionExists = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        // setSuccess only ANDs, so one denial keeps the result false even when later permissions
        // are granted.
        result.setSuccess(permissionExists);
        if (!permissionExists) {
            result.getMissingPermissions().add(permission);
        }
    }

    public static DeviceLayerPermissionResult checkEssentialPermissions(@NonNull final Context context) {
        DeviceLayerPermissionResult result = new DeviceLayerPermissionResult();
        // All six are checked even after a denial, so missingPermissions lists every absent one;
        // two denials give two entries and success false.
        updateResultForPermission(context, result, Manifest.permission.READ_PHONE_STATE);
        updateResultForPermission(context, result, Manifest.permission.MODIFY_AUDIO_SETTINGS);
        updateResultForPermission(context, result, Manifest.permission.ACCESS_NETWORK_STATE);
        updateResultForPermission(context, result, Manifest.permission.ACCESS_WIFI_STATE);
        updateResultForPermission(context, result, Manifest.permission.CHANGE_WIFI_STATE);
        updateResultForPermission(context, result, Manifest.permission.PROCESS_OUTGOING_CALLS);
        return result;
    }


}
