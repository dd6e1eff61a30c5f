/*
 * Stand-in for the terminal's device library (not shipped): a prompt or confirm dialog.
 */
package android.witsi.arq;

import android.os.Parcel;

public class DialogContent extends Holder {
    String title, msg;
    int timeouts;

    public String getDialogTitle() {
        return title;
    }

    public String getDialogMsg() {
        return msg;
    }

    /** Seconds the kernel waits for the answer. */
    public int getTimeouts() {
        return timeouts;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(msg);
        out.writeInt(timeouts);
    }

    void read(Parcel in) {
        title = in.readString();
        msg = in.readString();
        timeouts = in.readInt();
    }

    public static final Creator<DialogContent> CREATOR = new Creator<DialogContent>() {
        public DialogContent createFromParcel(Parcel in) {
            DialogContent c = new DialogContent();
            c.read(in);
            return c;
        }

        public DialogContent[] newArray(int n) {
            return new DialogContent[n];
        }
    };
}
