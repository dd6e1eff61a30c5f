/*
 * Stand-in for the terminal's device library (not shipped): the EMV kernel's parameter files.
 * Each update is one entry as TLV: -5 when it does not parse, -6 for an AID without 9F06.
 */
package android.witsi.arq;

import android.content.Context;

import java.util.Map;

public class ArqEmvFile {

    public ArqEmvFile(Context context) {
    }

    public int emvAidUpdate(byte[] data, int len) {
        Map<Integer, byte[]> m = parse(data, len);
        if (m == null) {
            return -5;
        } else if (!m.containsKey(0x9F06)) {
            return -6;
        }
        synchronized (SimTerminal.class) {
            SimTerminal.aids.put(Sim.hex(m.get(0x9F06)), m);
        }
        return 0;
    }

    /** A key, by RID (9F06) and index (9F22). */
    public int emvCapkUpdate(byte[] data, int len) {
        Map<Integer, byte[]> m = parse(data, len);
        if (m == null) {
            return -5;
        }
        synchronized (SimTerminal.class) {
            SimTerminal.capks.put(Sim.hex(m.getOrDefault(0x9F06, new byte[0])) + Sim.hex(m.getOrDefault(0x9F22, new byte[0])), m);
        }
        return 0;
    }

    /** The terminal configuration: country, currency, terminal type, capabilities. */
    public int emvConfigUpdate(byte[] data, int len) {
        Map<Integer, byte[]> m = parse(data, len);
        if (m == null) {
            return -5;
        }
        synchronized (SimTerminal.class) {
            SimTerminal.termConfig = m;
        }
        return 0;
    }

    private static Map<Integer, byte[]> parse(byte[] data, int len) {
        Map<Integer, byte[]> m = data == null ? null : Sim.tlv(java.util.Arrays.copyOf(data, len));
        return m == null || m.isEmpty() ? null : m;
    }
}
