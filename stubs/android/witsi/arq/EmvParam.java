/*
 * Stand-in for the terminal's device library (not shipped): the parameters of one EMV
 * transaction, handed to the kernel with each pass.
 */
package android.witsi.arq;

public class EmvParam {
    public enum TransMode { TRAN_MODE_ICC, TRAN_MODE_RF }

    /** The transaction type, with its code for tag 9C. */
    public enum TransType {
        EMV_TRANS_SALE(0x00), EMV_TRANS_CASH(0x01);

        final int code;

        TransType(int code) {
            this.code = code;
        }
    }

    public enum TransReqAmt { EMV_TRANS_REQAMT_BFTRANS }

    public enum TransEmvSeq { EMV_PROC_TO_OFFLINEAUTH, EMV_PROC_CONTINUE }

    public enum RfTransId { ONLY_PBOC }

    public enum TransOnlineResult {
        EMV_TRANS_ONLINESUCC_ACCEPT, EMV_TRANS_ONLINESUCC_DENIAL, EMV_TRANS_ONLINESUCC_ISSREF, EMV_TRANS_ONLINEFAIL
    }

    TransMode transMode;
    double cash;
    TransReqAmt transReqAmt;
    TransType transType;
    TransEmvSeq seq;
    boolean forceOnline, accountSel;
    RfTransId rfTransId;
    byte[] authRespCode, field55;
    TransOnlineResult onlineResult;

    public void setTransMode(TransMode mode) {
        transMode = mode;
    }

    public TransMode getTransMode() {
        return transMode;
    }

    public void setCash(double cash) {
        this.cash = cash;
    }

    public void setTransReqAmt(TransReqAmt req) {
        transReqAmt = req;
    }

    public void setTransType(TransType type) {
        transType = type;
    }

    public void setTransEmvSeq(TransEmvSeq seq) {
        this.seq = seq;
    }

    public void setForceOnline(boolean force) {
        forceOnline = force;
    }

    /** Whether the kernel asks for the account type. */
    public void setAccounSel(boolean sel) {
        accountSel = sel;
    }

    public void setRfTransId(RfTransId id) {
        rfTransId = id;
    }

    public void setAuthRespCode(byte[] code, int off) {
        authRespCode = code == null ? null : java.util.Arrays.copyOfRange(code, off, code.length);
    }

    public void setTransOnlineResult(TransOnlineResult result) {
        onlineResult = result;
    }

    /** The host's field 55; issuer scripts in it (71, 72) are run. */
    public void setRecvField55(byte[] field55, int off, int len) {
        this.field55 = java.util.Arrays.copyOfRange(field55, off, off + len);
    }
}
