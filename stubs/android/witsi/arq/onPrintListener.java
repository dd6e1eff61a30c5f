/*
 * Stand-in for the terminal's device library (not shipped): the printer's answer.
 */
package android.witsi.arq;

public interface onPrintListener {
    /** 0 when all was printed, negative on a printer error such as no paper. */
    void onPrintResult(int result);
}
