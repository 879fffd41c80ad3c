package net.pelvitor.plugins.capacitor.download;

public final class R {

    private R() {
    }
}
