/*
 * Accumulates permission check outcomes: a success flag that can only turn from true to false, and
 * a list of missing permission names.
 */
package com.obrenor.minirtcsdk.devicelayer;

import java.util.ArrayList;

public class DeviceLayerPermissionResult {
    private final ArrayList<String> missingPermissions = new ArrayList<>();
    private boolean success = true;

    public ArrayList<String> getMissingPermissions() {
        return missingPermissions;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        // Calling setSuccess(true) never resets a flag that is already false.
        this.success &= success;
    }

    public DeviceLayerPermissionResult and(DeviceLayerPermissionResult param) {
        this.success &= param.success;
        this.missingPermissions.addAll(param.getMissingPermissions());
        return this;
    }
}
