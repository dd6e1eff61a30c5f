/*
 * Stand-in for the terminal's device library (not shipped): the kernel's result of one pass.
 */
package android.witsi.arq;

import android.os.Parcel;

public class EmvReturn extends Holder {
    int transRet;
    byte[] pin;
    byte[] issSres = new byte[0];
    boolean signatureReq;

    public int getTransRet() {
        return transRet;
    }

    public boolean isPinExist() {
        return pin != null;
    }

    /** The online PIN block. */
    public byte[] getPin() {
        return pin;
    }

    /** Issuer script results, five bytes a script: result, then the script id (9F18). */
    public int getIssSresLen() {
        return issSres.length;
    }

    public byte[] getIssSresRes() {
        return issSres;
    }

    public boolean isSignatureReq() {
        return signatureReq;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(transRet);
        out.writeByteArray(pin);
        out.writeByteArray(issSres);
        out.writeInt(signatureReq ? 1 : 0);
    }

    void read(Parcel in) {
        transRet = in.readInt();
        pin = in.createByteArray();
        issSres = in.createByteArray();
        signatureReq = in.readInt() == 1;
    }

    public static final Creator<EmvReturn> CREATOR = new Creator<EmvReturn>() {
        public EmvReturn createFromParcel(Parcel in) {
            EmvReturn c = new EmvReturn();
            c.read(in);
            return c;
        }

        public EmvReturn[] newArray(int n) {
            return new EmvReturn[n];
        }
    };
}
