/*
 * Stand-in for the terminal's device library (not shipped): the kernel asks for a PIN.
 */
package android.witsi.arq;

import android.os.Parcel;

public class PinInputContent extends Holder {
    public static final int ONLINE_PIN = 1;
    int type;

    /** The kind of PIN asked for; the kernel asks only for ONLINE_PIN. */
    public int getType() {
        return type;
    }

    public String getTypeString(int type) {
        return type == ONLINE_PIN ? "online PIN" : "offline PIN";
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(type);
    }

    void read(Parcel in) {
        type = in.readInt();
    }

    public static final Creator<PinInputContent> CREATOR = new Creator<PinInputContent>() {
        public PinInputContent createFromParcel(Parcel in) {
            PinInputContent c = new PinInputContent();
            c.read(in);
            return c;
        }

        public PinInputContent[] newArray(int n) {
            return new PinInputContent[n];
        }
    };
}
