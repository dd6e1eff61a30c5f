/*
 * Stand-in for the terminal's device library (not shipped): the crypto unit, working with the
 * current key group's keys. The comm forms use a session key that the work key makes of the
 * random given.
 */
package android.witsi.arq;

import android.content.Context;

import java.util.Arrays;

public class ArqEncryption {

    public ArqEncryption(Context context) {
    }

    public int macCalculate(int algId, byte[] data, int len, byte[] para, int paraLen, byte[] mac) {
        return mac(data, len, null, mac);
    }

    public int commMac(int algType, byte[] data, int len, byte[] random, int randomLen, byte[] mac) {
        return mac(data, len, random == null ? null : Arrays.copyOf(random, randomLen), mac);
    }

    private static int mac(byte[] data, int len, byte[] random, byte[] out) {
        byte[] key = Sim.key(2, random);
        if (key == null) {
            return -1;
        }
        if (out.length < 8) {
            return -2;
        }
        System.arraycopy(Sim.mac(key, Arrays.copyOf(data, len)), 0, out, 0, 8);
        return 0;
    }

    /** @return the length of the encrypted track data in out */
    public int trackEncrypt(int algType, byte[] data, int len, byte[] para, int paraLen, byte[] out) {
        return encrypt(3, Arrays.copyOf(data, len), null, out);
    }

    /** Encrypts the text of track 2 (track 3 is not taken). */
    public int commTrackEncrypt(int algType, String track2, String track3, byte[] random, int randomLen, byte[] out) {
        return encrypt(3, track2.getBytes(), random == null ? null : Arrays.copyOf(random, randomLen), out);
    }

    static int encrypt(int slot, byte[] data, byte[] random, byte[] out) {
        byte[] key = Sim.key(slot, random);
        if (key == null) {
            return -1;
        }
        byte[] enc = Sim.encrypt(key, data);
        if (enc.length > out.length) {
            return -2;
        }
        System.arraycopy(enc, 0, out, 0, enc.length);
        return enc.length;
    }

    /** The PIN block of the PIN typed on the pad up to E, for the card number, into out. */
    public int pinCipherText(int uid, String random, String cardNumber, byte[] out) {
        String pin = Sim.takeTyped();
        if (pin == null) {
            return -3;
        }
        return encrypt(1, Sim.pinBlock(pin, cardNumber), random == null ? null : Sim.hex(random), out) < 0 ? -1 : 0;
    }

    /** A blocking PIN entry like ArqInput.pinInput, under the session key made of random. */
    public int commPinInput(int index, PinInput_II input, int len, byte[] random, byte[] pin) {
        return ArqInput.code(Sim.pad(null, input.pan, 12, input.timeOutS, Arrays.copyOf(random, len), pin));
    }
}
