/*
 * Stand-in for the terminal's device library (not shipped): the applications to choose from.
 */
package android.witsi.arq;

import android.os.Parcel;

public class CandidateList extends Holder {
    String[] list;
    int operTimes, timeOuts;

    public String[] getCandidateList() {
        return list;
    }

    /** How often the choice was asked before in this transaction. */
    public int getOperTimes() {
        return operTimes;
    }

    public int getTimeOuts() {
        return timeOuts;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeStringArray(list);
        out.writeInt(operTimes);
        out.writeInt(timeOuts);
    }

    void read(Parcel in) {
        list = in.createStringArray();
        operTimes = in.readInt();
        timeOuts = in.readInt();
    }

    public static final Creator<CandidateList> CREATOR = new Creator<CandidateList>() {
        public CandidateList createFromParcel(Parcel in) {
            CandidateList c = new CandidateList();
            c.read(in);
            return c;
        }

        public CandidateList[] newArray(int n) {
            return new CandidateList[n];
        }
    };
}
