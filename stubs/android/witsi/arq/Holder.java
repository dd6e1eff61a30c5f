/*
 * Stand-in for the terminal's device library (not shipped): the base of the holders that
 * device messages carry.
 */
package android.witsi.arq;

import android.os.Parcel;
import android.os.Parcelable;

abstract class Holder implements Parcelable {

    abstract void read(Parcel in);

    public int describeContents() {
        return 0;
    }

    /** Fills the caller's holder through a Parcel, as a message from the device arrives. */
    void copyTo(Holder into) {
        Parcel p = Parcel.obtain();
        writeToParcel(p, 0);
        p.setDataPosition(0);
        into.read(p);
        p.recycle();
    }
}
