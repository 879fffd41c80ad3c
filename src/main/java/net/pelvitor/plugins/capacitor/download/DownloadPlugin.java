/*
 * Bridges JavaScript calls to Download. start builds an item from url, savePath and an optional
 * token, then checks the storage alias for the device's API level and the internet permissions. It
 * either starts at once or requests permissions and carries on in permissionsCallback. cancel and
 * pause forward an id and resolve as soon as the flag is set, before the transfer actually stops.
 * Later download events arrive as callbacks on the original start call.
 */
package net.pelvitor.plugins.capacitor.download;

import android.Manifest;
import android.net.Uri;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import net.pelvitor.plugins.capacitor.download.models.DownloadItem;
import net.pelvitor.plugins.capacitor.download.models.Errors;

@CapacitorPlugin(name = "Download", permissions = {
    @Permission(alias = "storage12", strings = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }),
    @Permission(alias = "storage13", strings = { Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_IMAGES }),
    @Permission(alias = "internet", strings = { Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE }),
})
public class DownloadPlugin extends Plugin {

  private Download implementation;
  // API 32 and below use the legacy external storage permissions; 33 and above use the media
  // permissions, so SDK 33 selects storage13.
  private String androidVersionStorage = Build.VERSION.SDK_INT <= 32 ? "storage12" : "storage13";

  @Override public void load() {
    super.load();
    implementation = new Download(getContext());
  }

  @PluginMethod(returnType = PluginMethod.RETURN_CALLBACK)
  public void start(PluginCall call) {
    try {
      // The item is built before the permission check, so a missing url or savePath rejects the
      // call without prompting the user.
      DownloadItem downloadItem = initializeDownloadItem(call);
      if (getPermissionState(androidVersionStorage) != PermissionState.GRANTED || getPermissionState("internet") != PermissionState.GRANTED) {
        // Once the user answers, permissionsCallback runs with the same call and rebuilds the item
        // from its arguments.
        requestAllPermissions(call, "permissionsCallback");
        return;
      }
      // A missing timeout defaults to 0, which Download.start replaces with its configured
      // default.
      Integer timeout = call.getInt("timeout", 0);
      if (timeout == null) throw new Exception(Errors.NULL_ARGUMENT);
      implementation.start(downloadItem, timeout);
    } catch (Exception error) {
      // Only synchronous validation errors are rejected here; errors during the transfer go
      // through errorCallback.
      call.reject(error.getMessage(), error);
    }
  }

  @PluginMethod
  public void cancel(PluginCall call) {
    try {
      String id = initializeDownloadId(call);
      implementation.cancel(id);
      JSObject ret = new JSObject();
      ret.put("message", "Cancel Request Sent");
      // Resolving confirms only that the flag was set; the stop itself is reported as
      // DOWNLOAD_CANCELLED on the start call.
      call.resolve(ret);
    } catch (Exception error) {
      call.reject(error.getMessage(), error);
    }
  }

  @PluginMethod
  public void pause(PluginCall call) {
    try {
      String id = initializeDownloadId(call);
      implementation.pause(id);
      JSObject ret = new JSObject();
      ret.put("message", "Pause request sent");
      call.resolve(ret);
    } catch (Exception error) {
      call.reject(error.getMessage(), error);
    }
  }

  @PermissionCallback
  public void permissionsCallback(PluginCall call) {
    // Storage is checked first, so when both permissions are denied the storage error is the one
    // reported.
    if (getPermissionState(androidVersionStorage) != PermissionState.GRANTED) {
      call.reject(Errors.NO_STORAGE_PERMISSION);
      return;
    }
    if (getPermissionState("internet") != PermissionState.GRANTED) {
      call.reject(Errors.NO_INTERNET_PERMISSION);
      return;
    }
    try {
      DownloadItem downloadItem = initializeDownloadItem(call);
      Integer timeout = call.getInt("timeout", 0);
      if (timeout == null) throw new Exception(Errors.NULL_ARGUMENT);
      implementation.start(downloadItem, timeout);
    } catch (Exception error) {
      call.reject(error.getMessage(), error);
    }
  }

  private DownloadItem initializeDownloadItem(PluginCall call) throws Exception {
    String url = call.getString("url");
    String savePath = call.getString("savePath");
    String token = call.getString("token");
    if (url == null || savePath == null) throw new Exception(Errors.NULL_ARGUMENT);
    return new DownloadItem(url, Uri.parse(savePath), call, token);
  }

  private String initializeDownloadId(PluginCall call) throws Exception {
    String id = call.getString("id");
    // The rejection message is the literal text "id", not an Errors constant.
    if (id == null) throw new Exception("id");
    return id;
  }
}
