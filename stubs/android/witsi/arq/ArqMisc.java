/*
 * Stand-in for the terminal's device library (not shipped): echo, clock, versions, command mode,
 * LEDs and the random number generator.
 */
package android.witsi.arq;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

public class ArqMisc {
    /**
     * This stub always reports the same driver version, RDP version and serial number, whereas a
     * real terminal reports its own values, and its serial number differs from one device to the
     * next.
     */
    static final String RDP_VERSION = "RDP-SIM 1.0.0", DRIVER_VERSION = "ARQ-SIM 1.0.0", SERIAL = "SIM00000001";

    public ArqMisc(Context context) {
    }

    public int echoWithOutPermission(int timeout) {
        return SimTerminal.connected ? 0 : -1;
    }

    /** Sets the device clock from 14 digits, yyyyMMddHHmmss. */
    public int setDate(String date) {
        if (date == null || !date.matches("\\d{14}")) {
            return -1;
        }
        synchronized (SimTerminal.class) {
            SimTerminal.date = date;
        }
        return 0;
    }

    public int getRdpVer(byte[] buf) {
        return text(RDP_VERSION, buf);
    }

    /** 1 the driver version, 2 the serial number. */
    public int getSystemInfo(int id, byte[] buf) {
        return id == 1 ? text(DRIVER_VERSION, buf) : id == 2 ? text(SERIAL, buf) : -1;
    }

    private static int text(String s, byte[] buf) {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        if (b.length > buf.length) {
            return -1;
        }
        System.arraycopy(b, 0, buf, 0, b.length);
        return b.length;
    }

    public int enterCmdMode() {
        SimTerminal.cmdMode = true;
        return 0;
    }

    public int led(int id, int onoff) {
        if (id < 0 || id >= SimTerminal.leds.length) {
            return -1;
        }
        SimTerminal.leds[id] = onoff;
        return 0;
    }

    public int getRng(byte[] buf, int len) {
        byte[] r = new byte[len];
        new SecureRandom().nextBytes(r);
        System.arraycopy(r, 0, buf, 0, len);
        return 0;
    }
}
