/*
 * Stand-in for the terminal's device library (not shipped): the key store. A key group holds a
 * main key and the work keys in slots 1 PIN, 2 MAC and 3 track.
 */
package android.witsi.arq;

import android.content.Context;

import java.util.Arrays;

import javax.crypto.Cipher;

public class ArqKeyRel {

    public ArqKeyRel(Context context) {
    }

    /** Loads a main key in clear; with verbuf, the key must encrypt it to a value beginning with valbuf. */
    public int importMainKeyGroup(int mode, int index, byte[] key, int len, byte[] verbuf, int verlen, byte[] valbuf) {
        if (key == null || (len != 8 && len != 16 && len != 24)) {
            return -1; // not a DES key
        }
        byte[] clear = Arrays.copyOf(key, len);
        if (!verified(clear, verbuf, verlen, valbuf)) {
            return -2;
        }
        synchronized (SimTerminal.class) {
            group(index)[0] = clear;
        }
        return 0;
    }

    /** Loads a work key that arrives encrypted under the group's main key. */
    public int importWorkKeyGroup(int mode, int index, int slot, byte[] key, int len, byte[] verbuf, int verlen, byte[] valbuf) {
        synchronized (SimTerminal.class) {
            byte[] main = group(index)[0];
            if (main == null || slot < 1 || slot > 3) {
                return -1;
            }
            byte[] clear = Sim.des(Cipher.DECRYPT_MODE, "ECB", main, Arrays.copyOf(key, len));
            if (!verified(clear, verbuf, verlen, valbuf)) {
                return -2;
            }
            group(index)[slot] = clear;
        }
        return 0;
    }

    private static boolean verified(byte[] key, byte[] verbuf, int verlen, byte[] valbuf) {
        if (verbuf == null || verlen == 0 || valbuf == null) {
            return true;
        }
        byte[] check = Sim.encrypt(key, Arrays.copyOf(verbuf, verlen));
        return valbuf.length <= check.length && Arrays.equals(valbuf, Arrays.copyOf(check, valbuf.length));
    }

    private static byte[][] group(int index) {
        return SimTerminal.keyGroups.computeIfAbsent(index, i -> new byte[4][]);
    }

    public int setCurKeyGroup(int mode, int index) {
        synchronized (SimTerminal.class) {
            SimTerminal.currentGroup = index;
        }
        return 0;
    }

    /** The current group's index goes into byte 1. */
    public int getCurKeyGroup(byte[] buf) {
        synchronized (SimTerminal.class) {
            buf[1] = (byte) SimTerminal.currentGroup;
        }
        return 0;
    }

    public int clearSpeKeyGroup(int mode, int index) {
        synchronized (SimTerminal.class) {
            SimTerminal.keyGroups.remove(index);
        }
        return 0;
    }
}
