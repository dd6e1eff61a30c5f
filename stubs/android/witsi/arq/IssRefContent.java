/*
 * Stand-in for the terminal's device library (not shipped): an issuer referral.
 */
package android.witsi.arq;

import android.os.Parcel;

public class IssRefContent extends Holder {
    String pan;
    int timeouts;

    public String getPan() {
        return pan;
    }

    public int getTimeouts() {
        return timeouts;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(pan);
        out.writeInt(timeouts);
    }

    void read(Parcel in) {
        pan = in.readString();
        timeouts = in.readInt();
    }

    public static final Creator<IssRefContent> CREATOR = new Creator<IssRefContent>() {
        public IssRefContent createFromParcel(Parcel in) {
            IssRefContent c = new IssRefContent();
            c.read(in);
            return c;
        }

        public IssRefContent[] newArray(int n) {
            return new IssRefContent[n];
        }
    };
}
