/*
 * Stand-in for the terminal's device library (not shipped): a PIN entry started on the pad.
 */
package android.witsi.arq;

public class PinInput {
    int type;
    String pan;
    byte limitLen, timeOutS;

    public void setType(int type) {
        this.type = type;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }

    public void setLimitLen(byte len) {
        limitLen = len;
    }

    public void setTimeOutS(byte seconds) {
        timeOutS = seconds;
    }
}
