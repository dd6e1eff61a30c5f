/*
 * Stand-in for the terminal's device library (not shipped): one magnetic card read.
 */
package android.witsi.arq;

public class MagcCard {
    int readFlag, timeout, algorithmId;
    byte[] mainAccountMask, algorithmPara;
    byte[] mainAccount, expireDate, svr, track1, track2, track3;

    /** 0x8f gives the tracks in clear; other flags encrypt them with the track key. */
    public void setReadFlag(int flag) {
        readFlag = flag;
    }

    public void setMainAccountMask(byte[] mask) {
        mainAccountMask = mask;
    }

    /** Milliseconds one read waits for a card. */
    public void setTimeout(int ms) {
        timeout = ms;
    }

    public void setAlgorithmId(int id) {
        algorithmId = id;
    }

    /** A random for a session track key. */
    public void setAlgorithmPara(byte[] para) {
        algorithmPara = para;
    }

    /** The account as BCD, padded with F. */
    public byte[] getMainAccount() {
        return mainAccount;
    }

    /** YYMM as text. */
    public byte[] getExpireDate() {
        return expireDate;
    }

    /** The service code as text. */
    public byte[] getSvr() {
        return svr;
    }

    public byte[] getTrack1Data() {
        return track1;
    }

    public byte[] getTrack2Data() {
        return track2;
    }

    public byte[] getTrack3Data() {
        return track3;
    }
}
