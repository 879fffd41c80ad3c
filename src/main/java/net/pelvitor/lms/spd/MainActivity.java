/*
 * Main activity that hosts the Capacitor bridge.
 */
package net.pelvitor.lms.spd;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {}
