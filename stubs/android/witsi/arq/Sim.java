/*
 * Stand-in for the terminal's device library (not shipped). The simulated device's inner parts:
 * hex and TLV, the DES unit, the PIN pad and the message path to the registered listeners.
 */
package android.witsi.arq;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class Sim {
    static final List<ArqReceiverListener.Stub> listeners = new ArrayList<>();
    static int padSession;              // each pad entry gets a number; a newer one ends the older
    static ArqEmvLib.ConfirmRes padDone; // the app's end of the current entry

    /** The device's own clock, in milliseconds: wall time, whatever clock the host keeps. */
    static long now() {
        return java.time.Clock.systemUTC().millis();
    }

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x & 0xFF));
        }
        return sb.toString();
    }

    /** BER-TLV, one level: tag to value in order, or null when it does not parse. */
    static Map<Integer, byte[]> tlv(byte[] d) {
        Map<Integer, byte[]> m = new LinkedHashMap<>();
        int i = 0;
        try {
            while (i < d.length) {
                int tag = d[i++] & 0xFF;
                if ((tag & 0x1F) == 0x1F) {
                    do {
                        tag = (tag << 8) | (d[i] & 0xFF);
                    } while ((d[i++] & 0x80) != 0);
                }
                int len = d[i++] & 0xFF;
                if (len == 0x80) {
                    return null;
                } else if (len > 0x80) {
                    int n = len & 0x7F;
                    for (len = 0; n > 0; n--) {
                        len = (len << 8) | (d[i++] & 0xFF);
                    }
                }
                if (i + len > d.length) {
                    return null;
                }
                m.put(tag, Arrays.copyOfRange(d, i, i + len));
                i += len;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            return null;
        }
        return m;
    }

    /** Tag, one length byte, value. */
    static void tlv(ByteArrayOutputStream out, int tag, byte[] v) {
        if (tag > 0xFF) {
            out.write(tag >> 8);
        }
        out.write(tag);
        out.write(v.length);
        out.write(v, 0, v.length);
    }

    static byte[] pad8(byte[] d) {
        return Arrays.copyOf(d, (d.length + 7) / 8 * 8);
    }

    /** Triple DES (a single or double length key is repeated out to three parts), no padding. */
    static byte[] des(int op, String mode, byte[] key, byte[] data) {
        byte[] k = new byte[24];
        for (int i = 0; i < 24; i++) {
            k[i] = key[i % key.length];
        }
        try {
            Cipher c = Cipher.getInstance("DESede/" + mode + "/NoPadding");
            if (mode.equals("CBC")) {
                c.init(op, new SecretKeySpec(k, "DESede"), new IvParameterSpec(new byte[8]));
            } else {
                c.init(op, new SecretKeySpec(k, "DESede"));
            }
            return c.doFinal(pad8(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] encrypt(byte[] key, byte[] data) {
        return des(Cipher.ENCRYPT_MODE, "ECB", key, data);
    }

    /** CBC-MAC over the zero-padded data: the last block. */
    static byte[] mac(byte[] key, byte[] data) {
        byte[] c = des(Cipher.ENCRYPT_MODE, "CBC", key, data);
        return Arrays.copyOfRange(c, c.length - 8, c.length);
    }

    /**
     * Key slot 1 PIN, 2 MAC, 3 track of the current group; with a random, the session key that
     * the slot's key makes of it. Null when the slot is empty.
     */
    static byte[] key(int slot, byte[] random) {
        synchronized (SimTerminal.class) {
            byte[][] g = SimTerminal.keyGroups.get(SimTerminal.currentGroup);
            byte[] k = g == null ? null : g[slot];
            return k == null || random == null || random.length == 0 ? k : encrypt(k, random);
        }
    }

    /** ISO 9564 format 0: the PIN field XOR the rightmost 12 PAN digits before the check digit. */
    static byte[] pinBlock(String pin, String pan) {
        byte[] b = hex(("0" + Integer.toHexString(pin.length()) + pin + "FFFFFFFFFFFFFF").substring(0, 16));
        String digits = "000000000000" + (pan == null || pan.isEmpty() ? "" : pan.substring(0, pan.length() - 1));
        byte[] p = hex("0000" + digits.substring(digits.length() - 12));
        for (int i = 0; i < 8; i++) {
            b[i] ^= p[i];
        }
        return b;
    }

    static void register(ArqReceiverListener.Stub l) {
        synchronized (listeners) {
            if (l != null && !listeners.contains(l)) {
                listeners.add(l);
            }
        }
    }

    /** Hands a message to every listener registered so far, on the calling (worker) thread. */
    static void send(ArqMessage m) {
        List<ArqReceiverListener.Stub> to;
        synchronized (listeners) {
            to = new ArrayList<>(listeners);
        }
        for (ArqReceiverListener.Stub l : to) {
            l.actionPerformed(m);
        }
    }

    /** The PIN typed up to an E, taken off the pad; null when no entered PIN is there. */
    static String takeTyped() {
        synchronized (SimTerminal.class) {
            int e = SimTerminal.typed.indexOf("E");
            int c = SimTerminal.typed.indexOf("C");
            if (e < 0 || (c >= 0 && c < e)) {
                return null;
            }
            String pin = SimTerminal.typed.substring(0, e);
            SimTerminal.typed.delete(0, e + 1);
            return pin;
        }
    }

    /** The app ends the current pad entry. */
    static void done(ArqEmvLib.ConfirmRes res) {
        synchronized (SimTerminal.class) {
            padDone = res;
            SimTerminal.class.notifyAll();
        }
    }

    /**
     * One entry on the PIN pad, in the calling thread: each digit typed (up to limit) is counted
     * to the listeners as prefix + "pin_input_count" when prefix is given; E or the app's ENTER
     * ends it (bypass when no digit came), C or ESC cancels, and nothing for timeoutS seconds
     * times it out. An entered PIN goes into block as a PIN block under the PIN key. Returns null
     * when a newer entry took over the pad.
     */
    static ArqInput.PinInputRes pad(String prefix, String pan, int limit, int timeoutS, byte[] random, byte[] block) {
        byte[] key = key(1, random);
        int session;
        synchronized (SimTerminal.class) {
            session = ++padSession;
            padDone = null;
            SimTerminal.class.notifyAll();
        }
        if (key == null) {
            return ArqInput.PinInputRes.PIN_KEY_NOT_SET;
        }
        StringBuilder pin = new StringBuilder();
        long end = Sim.now() + timeoutS * 1000L;
        while (true) {
            char c;
            synchronized (SimTerminal.class) {
                long left = end - Sim.now();
                if (session != padSession) {
                    return null;
                }
                if (SimTerminal.typed.length() > 0) {
                    c = SimTerminal.typed.charAt(0);
                    SimTerminal.typed.deleteCharAt(0);
                } else if (padDone != null) {
                    c = padDone == ArqEmvLib.ConfirmRes.ENTER ? 'E' : 'C';
                } else if (left <= 0) {
                    return ArqInput.PinInputRes.PIN_TIMEOUT;
                } else {
                    try {
                        SimTerminal.class.wait(left);
                    } catch (InterruptedException e) {
                        return ArqInput.PinInputRes.PIN_GET_FAIL;
                    }
                    continue;
                }
            }
            if (c == 'C') {
                return ArqInput.PinInputRes.PIN_CANCEL;
            } else if (c == 'E') {
                if (pin.length() == 0) {
                    return ArqInput.PinInputRes.PIN_BYPASS;
                }
                System.arraycopy(encrypt(key, pinBlock(pin.toString(), pan)), 0, block, 0, 8);
                return ArqInput.PinInputRes.PIN_ENTER;
            } else if (Character.isDigit(c) && pin.length() < limit) {
                pin.append(c);
                if (prefix != null) {
                    send(new ArqMessage(prefix + "pin_input_count", null, pin.length(), null, null));
                }
            }
        }
    }
}
