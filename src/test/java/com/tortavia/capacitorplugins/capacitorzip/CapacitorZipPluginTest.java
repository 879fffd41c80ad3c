/*
 * Checks the CapacitorZip plugin end to end through the page bridge. makeZip builds a two-entry
 * archive before each test, and unzip posts an "unzip" call through Page and waits for the answer
 * carrying that call's id. Each test then asserts on that answer and on the files written under
 * "out". The tests cover granted media permissions, a denied prompt followed by an allowed one,
 * and a missing argument or missing archive.
 */
package com.tortavia.capacitorplugins.capacitorzip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.pelvitor.lms.spd.Page;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CapacitorZipPluginTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private File zip;
    private File destination;

    @Before
    public void makeZip() throws Exception {
        zip = folder.newFile("a.zip");
        // The destination is not created here, so a test can assert that a rejected call left it
        // absent.
        destination = new File(folder.getRoot(), "out");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Each entry's content is its own name, so extracted bytes are compared against the
            // name. "sub/two.bin" has no separate folder entry.
            for (String name : new String[] {"one.txt", "sub/two.bin"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes());
            }
        }
    }

    private JSONObject unzip(Page page, String id, String options) throws Exception {
        page.call(id, "CapacitorZip", "unzip", options);
        // Matching on the callback id skips answers that belong to other calls.
        return page.until("\"callbackId\":\"" + id + "\"");
    }

    private String options() {
        // The source is given as a file: uri and the destination as a plain path, so both forms
        // are exercised.
        return "{\"source\":\"" + zip.toURI() + "\",\"destination\":\"" + destination + "\"}";
    }

    @Test
    public void unzipsEveryEntryWithPermissionGranted() throws Exception {
        Page page = new Page();
        // Grants the three media read permissions before the call, as on a device where they were
        // already allowed.
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO);
        assertTrue(unzip(page, "1", options()).getBoolean("success"));
        assertArrayEquals("one.txt".getBytes(), Files.readAllBytes(new File(destination, "one.txt").toPath()));
        assertArrayEquals("sub/two.bin".getBytes(), Files.readAllBytes(new File(destination, "sub/two.bin").toPath()));
    }

    @Test
    public void promptDeniedRejectsAndAllowedUnzips() throws Exception {
        Page page = new Page();
        page.allow = false;
        // With allow false, Page denies the prompt, the call is rejected with NO_PERMISSION and
        // nothing is extracted.
        assertEquals("NO_PERMISSION", unzip(page, "1", options()).getJSONObject("error").getString("message"));
        assertFalse(destination.exists());
        // The same Page now grants the next prompt, showing that an earlier denial does not block
        // a later call.
        page.allow = true;
        assertTrue(unzip(page, "2", options()).getBoolean("success"));
        assertTrue(new File(destination, "sub/two.bin").exists());
    }

    @Test
    public void missingDestinationOrZipRejects() throws Exception {
        Page page = new Page();
        // The options lack a destination. Deleting the archive afterwards makes the next, complete
        // call fail when opening it.
        assertFalse(unzip(page, "1", "{\"source\":\"" + zip + "\"}").getBoolean("success"));
        zip.delete();
        assertFalse(unzip(page, "2", options()).getBoolean("success"));
    }
}
