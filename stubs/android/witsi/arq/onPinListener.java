/*
 * Stand-in for the terminal's device library (not shipped): the result of a PIN entry.
 */
package android.witsi.arq;

public interface onPinListener {
    enum ERR_STATE { STATE_PIN_BYPASS, STATE_PIN_FAIL, STATE_PIN_QUIT, STATE_PIN_TIMEOUT }

    void onGetPinData(byte[] pinBlock);

    void onError(ERR_STATE error, String reason);
}
