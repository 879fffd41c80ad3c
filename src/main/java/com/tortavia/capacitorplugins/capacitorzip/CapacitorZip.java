/*
 * Unpacks a zip archive onto disk for a Capacitor plugin call. Both paths come from the call's
 * options, each entry is streamed into a file under the destination folder, and the call is
 * resolved only after every entry has been written.
 */
package com.tortavia.capacitorplugins.capacitorzip;

import android.net.Uri;

import com.getcapacitor.PluginCall;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class CapacitorZip {

    // Extracts the zip named by "source" into the folder "destination" (plain paths or file://
    // uris) and resolves the call; any failure is thrown for the plugin to reject with.
    public void unzipFile(PluginCall call) throws Exception {
        String source = call.getString("source");
        String destination = call.getString("destination");
        if (source == null || destination == null) throw new Exception("source and destination are required");
        // Uri.parse(...).getPath() yields a filesystem path for both a file uri and a plain path,
        // so either form can be passed.
        File folder = new File(Uri.parse(destination).getPath());
        // One 8 KB buffer is reused for every entry's copy.
        byte[] buffer = new byte[8192];
        try (ZipFile zip = new ZipFile(Uri.parse(source).getPath())) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File file = new File(folder, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // An archive can list a file without a folder entry for it, so parent folders are
                // made here; for "sub/two.bin", "sub" is created first.
                file.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry); FileOutputStream out = new FileOutputStream(file)) {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
            }
        }
        // Reached only when no entry threw, so a failed extraction never resolves the call.
        call.resolve();
    }
}
