/*
 * Stand-in for the terminal's device library (not shipped): one message from the kernel or the
 * PIN pad. The Recv methods fill the caller's holders from it.
 */
package android.witsi.arq;

public class ArqMessage {
    private final String action;
    private final Holder content;
    private final int value;
    private final ArqInput.PinInputRes res;
    private final byte[] block;

    ArqMessage(String action, Holder content, int value, ArqInput.PinInputRes res, byte[] block) {
        this.action = action;
        this.content = content;
        this.value = value;
        this.res = res;
        this.block = block;
    }

    public String getAction() {
        return action;
    }

    public void RecvPromptDialog(DialogContent into) {
        content.copyTo(into);
    }

    public void RecvConfirmDialog(DialogContent into) {
        content.copyTo(into);
    }

    /** @return the seconds the kernel waits for the account type */
    public int RecvAcctypeSel() {
        return value;
    }

    public void RecvIssrefDialog(IssRefContent into) {
        content.copyTo(into);
    }

    public void RecvCandidateSelDialog(CandidateList into) {
        content.copyTo(into);
    }

    public void RecvCertConfirmDialog(CertConfirmContent into) {
        content.copyTo(into);
    }

    public void RecvPinInputNotification(PinInputContent into) {
        content.copyTo(into);
    }

    public void RecvEmvReturn(EmvReturn into, ArqEmvLib lib) {
        content.copyTo(into);
    }

    /** @return the number of digits typed so far */
    public int RecvPinInputCnt() {
        return value;
    }

    /** Copies the PIN block of an entered PIN into pinBuf. */
    public ArqInput.PinInputRes RecvPinFinishNotification(byte[] pinBuf) {
        if (block != null) {
            System.arraycopy(block, 0, pinBuf, 0, Math.min(block.length, pinBuf.length));
        }
        return res;
    }
}
