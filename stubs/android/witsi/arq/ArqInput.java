/*
 * Stand-in for the terminal's device library (not shipped): the PIN pad.
 */
package android.witsi.arq;

import android.content.Context;

public class ArqInput {

    public enum PinInputRes {
        PIN_ENTER, PIN_BYPASS, PIN_CANCEL, PIN_TIMEOUT, PIN_ENCRYPT_FAIL, PIN_ENCRYPT_KEY_FAIL,
        PIN_ENCRYPT_TIMES_EXCEED, PIN_GET_FAIL, PIN_KEY_NOT_SET
    }

    public ArqInput(Context context) {
    }

    public void registerListener(ArqReceiverListener.Stub listener) {
        Sim.register(listener);
    }

    /**
     * Starts an entry: input.provider.pin_input_count goes out for each digit, and
     * input.provider.pin_finish_notification with the result when the entry ends.
     */
    public void startPinInput(final PinInput input, final byte[] random) {
        new Thread(new Runnable() {
            public void run() {
                byte[] block = new byte[8];
                PinInputRes res = Sim.pad("input.provider.", input.pan, input.limitLen, input.timeOutS, random, block);
                if (res != null) {
                    Sim.send(new ArqMessage("input.provider.pin_finish_notification", null, 0, res, block));
                }
            }
        }).start();
    }

    /** The app ends the entry: ENTER takes the digits typed, ESC cancels. */
    public void reqPinInputDone(ArqEmvLib.ConfirmRes res) {
        Sim.done(res);
    }

    /** Acknowledges a count message; the simulated pad does not wait for it. */
    public void respNumOfPinNotice() {
    }

    /** Acknowledges the finish message; the simulated pad does not wait for it. */
    public void respPinInputDoneNotice() {
    }

    /** A blocking entry: 0 with the PIN block in pin, -3049 cancel, -3048 timeout, -3046 bypass. */
    public int pinInput(PinInput_II input, byte[] pin) {
        return code(Sim.pad(null, input.pan, 12, input.timeOutS, null, pin));
    }

    static int code(PinInputRes res) {
        switch (res) {
            case PIN_ENTER:
                return 0;
            case PIN_CANCEL:
                return -3049;
            case PIN_TIMEOUT:
                return -3048;
            case PIN_BYPASS:
                return -3046;
            default:
                return -3000;
        }
    }
}
