/*
 * Packs one download event into a Capacitor PluginResult: action, item id, total size, bytes so
 * far and file URI under fixed keys.
 */
package net.pelvitor.plugins.capacitor.download.models;

import com.getcapacitor.PluginResult;

public class DownloadCallbackData extends PluginResult {
    public DownloadCallbackData(String action, String id, int downloadSize, int bytesDownloaded, String uri) {
        put("action", action);
        put("id", id);
        put("downloadSize", downloadSize);
        put("bytesDownloaded", bytesDownloaded);
        put("uri", uri);
    }
}
