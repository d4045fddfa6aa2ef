// Stand-in for the handset's Nokia UI API (com.nokia.mid.ui): there is no motor to vibrate here.
package com.nokia.mid.ui;

public final class DeviceControl {

    private DeviceControl() {
    }

    public static void startVibra(int frequency, long duration) {
    }
}
