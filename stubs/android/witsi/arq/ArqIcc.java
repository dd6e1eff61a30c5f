/*
 * Stand-in for the terminal's device library (not shipped): the chip card slot and the
 * contactless field.
 */
package android.witsi.arq;

import android.content.Context;

public class ArqIcc {

    public ArqIcc(Context context) {
    }

    /** Bit 0 of status[0]: a card in the slot; bit 0 of status[4]: a card in the field. */
    public int iccPresent(byte[] status) {
        synchronized (SimTerminal.class) {
            status[0] = (byte) (SimTerminal.icc != null ? 1 : 0);
            status[4] = (byte) (SimTerminal.rf != null ? 1 : 0);
        }
        return 0;
    }
}
