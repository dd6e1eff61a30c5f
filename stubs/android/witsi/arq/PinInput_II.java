/*
 * Stand-in for the terminal's device library (not shipped): a blocking PIN entry.
 */
package android.witsi.arq;

public class PinInput_II {
    int x, y, timeOutS, type;
    String pan;

    /** Where the entry shows on the screen. */
    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setTimeOutS(int seconds) {
        timeOutS = seconds;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setPan(String pan) {
        this.pan = pan;
    }
}
