/*
 * Stand-in for the terminal's device library (not shipped): the EMV kernel's start-up.
 */
package android.witsi.arq;

import android.content.Context;

public class ArqEmvCommon {

    public ArqEmvCommon(Context context) {
    }

    /** 0 when all parameters are loaded, -3 when only CAPKs are missing, -4 when configuration or AIDs are, -5 when both. */
    public int emvInit(int id) {
        synchronized (SimTerminal.class) {
            boolean capk = !SimTerminal.capks.isEmpty();
            boolean rest = SimTerminal.termConfig != null && !SimTerminal.aids.isEmpty();
            return capk && rest ? 0 : rest ? -3 : capk ? -4 : -5;
        }
    }
}
