/*
 * Stand-in for the terminal's device library (not shipped): the magnetic card reader.
 */
package android.witsi.arq;

import android.content.Context;

public class ArqMagc {

    public ArqMagc(Context context) {
    }

    /**
     * Waits up to the card's timeout: 0 with the swiped card read into card, -9 when a chip card
     * is in the slot, -10 when one is in the field, -2 when nothing came, -1 when the device does
     * not answer, -3001 when the tracks cannot be encrypted.
     */
    public int magcRead(MagcCard card) {
        String[] t;
        long end = Sim.now() + card.timeout;
        synchronized (SimTerminal.class) {
            while (SimTerminal.swiped == null) {
                long left = end - Sim.now();
                if (!SimTerminal.connected) {
                    return -1;
                } else if (SimTerminal.icc != null) {
                    return -9;
                } else if (SimTerminal.rf != null) {
                    return -10;
                } else if (left <= 0) {
                    return -2;
                }
                try {
                    SimTerminal.class.wait(left);
                } catch (InterruptedException e) {
                    return -1;
                }
            }
            t = SimTerminal.swiped;
            SimTerminal.swiped = null;
        }
        int sep = t[1].indexOf('=');
        card.mainAccount = Sim.hex((t[1].substring(0, sep) + "FFFFFFFFFFFFFFFFFFFF").substring(0, 20));
        card.expireDate = t[1].substring(sep + 1, sep + 5).getBytes();
        card.svr = t[1].substring(sep + 5, sep + 8).getBytes();
        byte[] key = card.readFlag == 0x8f ? null : Sim.key(3, card.algorithmPara);
        if (card.readFlag != 0x8f && key == null) {
            return -3001;
        }
        byte[][] tracks = new byte[3][];
        for (int i = 0; i < 3; i++) {
            if (t[i] != null) {
                tracks[i] = key == null ? t[i].getBytes() : Sim.encrypt(key, t[i].getBytes());
            }
        }
        card.track1 = tracks[0];
        card.track2 = tracks[1];
        card.track3 = tracks[2];
        return 0;
    }
}
