/*
 * Holds the state of one download: source URL, target Uri, the Capacitor call that started it, an
 * optional token, and pause and cancel flags.
 */
package net.pelvitor.plugins.capacitor.download.models;

import android.net.Uri;

import com.getcapacitor.PluginCall;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public class DownloadItem {
    public final String id;
    public final String url;
    public final Uri savePath;
    public final PluginCall pluginCall;
    public String token = null;
    public AtomicBoolean isDownloadPaused = new AtomicBoolean(false);
    public AtomicBoolean isDownloadCancelled = new AtomicBoolean(false);

    public DownloadItem(String url, Uri savePath, PluginCall pluginCall, String token) {
        // A random UUID per item, so items with the same URL and path still get distinct ids.
        this.id = UUID.randomUUID().toString();
        this.url = url;
        this.savePath = savePath;
        this.token = token;
        this.pluginCall = pluginCall;
    }

}
