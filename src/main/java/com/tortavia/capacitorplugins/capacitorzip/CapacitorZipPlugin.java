/*
 * Exposes an unzip method to the Capacitor bridge that first checks the storage permission group
 * matching the device's API level. When the group is granted, the call goes straight to
 * CapacitorZip.unzipFile; otherwise a permission request is made and storagePermissionCallback
 * resumes the same call once the user answers.
 */
package com.tortavia.capacitorplugins.capacitorzip;

import android.os.Build;

import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
    name = "CapacitorZip",
    permissions = {
        @Permission(
            alias = "storage12",
            strings = {
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE"
            }
        ),
        @Permission(
            alias = "storage13",
            strings = {
                "android.permission.READ_MEDIA_IMAGES",
                "android.permission.READ_MEDIA_AUDIO",
                "android.permission.READ_MEDIA_VIDEO"
            }
        )
    }
)
public class CapacitorZipPlugin extends Plugin {

    private final CapacitorZip implementation = new CapacitorZip();

    // API 32 and lower use the legacy external storage pair, while 33 and up use the per-media
    // read permissions, so a device on SDK 33 picks storage13.
    private String androidVersionStorage = Build.VERSION.SDK_INT <= 32 ? "storage12" : "storage13";

    @PluginMethod
    public void unzip(PluginCall call) {

        // Any exception thrown by the permission check or by unzipFile rejects the call with its
        // message, so the caller is always answered.
        try {
            // check storage Permission
            if (getPermissionState(this.androidVersionStorage) != PermissionState.GRANTED) {

                // request Storage Permission
                this.requestPermissionForAlias(this.androidVersionStorage, call, "storagePermissionCallback");
            } else {

                // execute unzip
                this.implementation.unzipFile(call);
            }
        } catch (Exception ex) {
            call.reject(ex.getMessage(), ex);
        }
    }

    // Runs by name after requestPermissionForAlias, so the state is read again because the user
    // may have denied the request.
    @PermissionCallback
    private void storagePermissionCallback(PluginCall call) {
        try {
            if (getPermissionState(this.androidVersionStorage) == PermissionState.GRANTED) {

                this.implementation.unzipFile(call);
            } else {

                call.reject("NO_PERMISSION");
            }
        } catch (Exception ex) {
            call.reject(ex.getMessage(), ex);
        }
    }
}
