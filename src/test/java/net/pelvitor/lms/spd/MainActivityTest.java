/*
 * Starts MainActivity through Page and checks that its Capacitor bridge registered both the
 * Download and CapacitorZip plugins.
 */
package net.pelvitor.lms.spd;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startRegistersBothPlugins() {
    Page page = new Page();
    assertNotNull(page.activity.getBridge().getPlugin("Download"));
    assertNotNull(page.activity.getBridge().getPlugin("CapacitorZip"));
  }
}
