/*
 * Stand-in for the terminal's device library (not shipped): a PIN entry that also reports each key.
 */
package android.witsi.arq;

public interface onPinProcessListener extends onPinListener {
    /** The number of digits typed so far. */
    void onPinInputReturn(int count);
}
