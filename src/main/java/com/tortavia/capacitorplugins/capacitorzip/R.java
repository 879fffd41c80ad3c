package com.tortavia.capacitorplugins.capacitorzip;

public final class R {

    private R() {}
}
