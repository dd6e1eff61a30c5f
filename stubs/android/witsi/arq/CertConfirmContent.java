/*
 * Stand-in for the terminal's device library (not shipped): the cardholder certificate to confirm.
 */
package android.witsi.arq;

import android.os.Parcel;

public class CertConfirmContent extends Holder {
    String certType, certNo;
    int timeOut;

    /** The certificate type (tag 9F62) as hex. */
    public String getCertType() {
        return certType;
    }

    public String getCertNo() {
        return certNo;
    }

    public int getTimeOut() {
        return timeOut;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeString(certType);
        out.writeString(certNo);
        out.writeInt(timeOut);
    }

    void read(Parcel in) {
        certType = in.readString();
        certNo = in.readString();
        timeOut = in.readInt();
    }

    public static final Creator<CertConfirmContent> CREATOR = new Creator<CertConfirmContent>() {
        public CertConfirmContent createFromParcel(Parcel in) {
            CertConfirmContent c = new CertConfirmContent();
            c.read(in);
            return c;
        }

        public CertConfirmContent[] newArray(int n) {
            return new CertConfirmContent[n];
        }
    };
}
