/*
 * Stand-in for the terminal's device library (not shipped): the listener for device messages.
 */
package android.witsi.arq;

public class ArqReceiverListener {

    /** Gets each kernel and PIN pad message, on a device worker thread. */
    public abstract static class Stub {
        public abstract void actionPerformed(ArqMessage msg);
    }
}
