/*
 * Exercises PIN entry through the SDK against the simulated terminal. Keys are fed with
 * SimTerminal.keys or ended with pinBaseOper, and the listeners' callbacks land in events, which
 * each test reads with event(). Every expected block is built in the test by pinBlock, so loadKeys
 * must run before an entry can give one; without it pinSecEntry fails. The EMV tests also need
 * initEmv and startContact, then ContinuePbocExec to reach the PIN step. They clear events between
 * transactions because event() returns the first match.
 */
package com.talmeria.smart.terminal.sdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.witsi.arq.ArqEmvLib;
import android.witsi.arq.SimTerminal;
import android.witsi.arq.onPinListener;
import android.witsi.arq.onPinProcessListener;

import org.junit.Test;

/** PIN entry in and out of EMV, MPOS entry, cipher text and app-supplied PINs. */
public class PinTest extends SdkTestBase {

    /**
     * Records the key count, the hex block or the error state. Block and error share the "pin:"
     * prefix, so one wait covers either outcome.
     */
    final onPinProcessListener pin = new onPinProcessListener() {
        public void onPinInputReturn(int count) {
            events.add("key:" + count);
        }

        public void onGetPinData(byte[] block) {
            events.add("pin:" + utils.hexByte2HexStr(block));
        }

        public void onError(onPinListener.ERR_STATE error, String reason) {
            events.add("pin:" + error);
        }
    };

    @Test
    public void pinSecEntryCountsKeysAndEndsByEnterEscOrTimeout() throws Exception {
        // No keys are loaded yet, so this entry ends in STATE_PIN_FAIL.
        dev.pinSecEntry(0, PAN, null, 12, 30, pin);
        assertEquals("pin:STATE_PIN_FAIL", event("pin:"));
        loadKeys();
        events.clear();
        dev.pinSecEntry(0, PAN, null, 12, 30, pin);
        SimTerminal.keys("1234");
        // Waiting for the fourth count makes ENTER come only after all four digits are in.
        event("key:4");
        dev.pinBaseOper(ArqEmvLib.ConfirmRes.ENTER);
        // PIN_KEY is the clear form of the work key that loadKeys loaded encrypted under MAIN_KEY,
        // so the pad's block must equal the one built here.
        assertEquals("pin:" + pinBlock(PIN_KEY, "1234", PAN), event("pin:"));
        assertTrue(events.containsAll(java.util.Arrays.asList("key:1", "key:2", "key:3")));
        events.clear();
        dev.pinSecEntry(0, PAN, null, 12, 30, pin);
        SimTerminal.keys("9");
        event("key:1");
        dev.pinBaseOper(ArqEmvLib.ConfirmRes.ESC);
        assertEquals("pin:STATE_PIN_QUIT", event("pin:"));
        events.clear();
        // Only the 30 became 1; with nothing typed, the entry ends in STATE_PIN_TIMEOUT.
        dev.pinSecEntry(0, PAN, null, 12, 1, pin);
        assertEquals("pin:STATE_PIN_TIMEOUT", event("pin:"));
    }

    @Test
    public void emvOnlinePinGoesOnlineWithTheBlockOrQuits() throws Exception {
        initEmv();
        loadKeys();
        // CVM rule 02 asks for an online PIN, and tag 9F17 with value 01 makes the kernel warn of
        // the last PIN try before the pad opens.
        startContact(600, app(DEBIT, "02", "9F170101"));
        event("pan:");
        dev.ContinuePbocExec(emv);
        AlertDialog prompt = EmvTest.dialog();
        assertEquals("Last PIN try", org.robolectric.Shadows.shadowOf(prompt).getMessage().toString());
        EmvTest.click(prompt, AlertDialog.BUTTON_POSITIVE);
        assertEquals("pinStart:" + PAN, event("pinStart:"));
        // In key strings E confirms and C cancels, as the expectations here and in
        // mposEntriesGiveTheBlockOrQuit show.
        SimTerminal.keys("1234E");
        String block = pinBlock(PIN_KEY, "1234", PAN);
        assertEquals("pinDone:STATE_PIN_SUCC:" + block, event("pinDone:"));
        assertTrue(events.contains("pinKey:4"));
        // 2912 is the YYMM after the D separator in the track-2 data that app() builds.
        assertEquals("online:" + PAN + ":2912:" + block, event("online:"));
        events.clear();
        startContact(600, app(DEBIT, "02", "9F170101"));
        event("pan:");
        dev.ContinuePbocExec(emv);
        EmvTest.timeOut(EmvTest.dialog());
        assertEquals("a prompt left to time out lets the PIN step go on", "pinStart:" + PAN, event("pinStart:"));
        SimTerminal.keys("C");
        event("done:");
        events.clear();
        // Without 9F17 no warning comes, so the pad starts straight after ContinuePbocExec.
        startContact(600, app(DEBIT, "02", ""));
        event("pan:");
        dev.ContinuePbocExec(emv);
        event("pinStart:");
        SimTerminal.keys("5");
        event("pinKey:1");
        // ESC from the app ends the pad like a quit key: no block is given, and the transaction
        // terminates.
        dev.pinBaseOper(ArqEmvLib.ConfirmRes.ESC);
        assertEquals("pinDone:STATE_PIN_QUIT:null", event("pinDone:"));
        assertEquals("done:EMV_TRANS_TERMINATE:null:false", event("done:"));
    }

    @Test
    public void mposEntriesGiveTheBlockOrQuit() throws Exception {
        loadKeys();
        // Forms 1 and 2 pass random and expect the block under session, which is random encrypted
        // under PIN_KEY; form 0 expects it under PIN_KEY itself.
        String random = "0102030405060708";
        String session = enc(PIN_KEY, random);
        WtPinLib lib = new WtPinLib(ctx);
        for (int form = 0; form < 3; form++) {
            for (String typed : new String[] { "1234E", "C" }) {
                events.clear();
                // Keys are given before the entry call, so the pad reads them once it starts.
                SimTerminal.keys(typed);
                if (form == 0) {
                    lib.mposStandPinInputExe(0, 0, 1, PAN, pin);
                } else if (form == 1) {
                    lib.mposUnStandPinInputExe(0, 0, 1, 1, PAN, utils.hexStr2HexByte(random), pin);
                } else {
                    lib.mposUnStandPinInputExe(0, 0, PAN, utils.hexStr2HexByte(random), pin);
                }
                // For example, form 2 with "1234E" expects pinBlock(session, "1234", PAN), and "C"
                // expects STATE_PIN_QUIT in every form.
                String expected = typed.equals("C") ? "STATE_PIN_QUIT" : pinBlock(form == 0 ? PIN_KEY : session, "1234", PAN);
                assertEquals("pin:" + expected, event("pin:"));
            }
        }
    }

    @Test
    public void encryptPinDataFillsTheBufferWithTheBlock() throws Exception {
        loadKeys();
        SimTerminal.keys("4321E");
        byte[] buf = new byte[8];
        // 0 means success, with the 8-byte block written into buf.
        assertEquals(0, new WtPinLib(ctx).encryptPinData(1, null, PAN, buf));
        assertEquals(pinBlock(PIN_KEY, "4321", PAN), utils.hexByte2HexStr(buf));
        // With no keys left to read, the second call returns a negative code.
        assertTrue("nothing typed", new WtPinLib(ctx).encryptPinData(1, null, PAN, buf) < 0);
    }

    @Test
    public void appSuppliedPinOrBlockTakesTheTransactionOnline() throws Exception {
        initEmv();
        loadKeys();
        WtPinLib lib = new WtPinLib(ctx);
        // onPinStart runs inside onEmvPinStart, so the PIN "4321" answers the kernel before any
        // pad starts. It goes online encrypted under PIN_KEY, like a typed PIN.
        onPinStart = () -> lib.emvPinProcessExe(1, 0, "4321");
        startContact(600, app(DEBIT, "02", ""));
        event("pan:");
        dev.ContinuePbocExec(emv);
        assertEquals("online:" + PAN + ":2912:" + pinBlock(PIN_KEY, "4321", PAN), event("online:"));
        events.clear();
        // A ready block goes online exactly as given, with no encryption added.
        onPinStart = () -> lib.emvPinProcessExe(0, utils.hexStr2HexByte("0123456789ABCDEF"));
        startContact(600, app(DEBIT, "02", ""));
        event("pan:");
        dev.ContinuePbocExec(emv);
        assertEquals("online:" + PAN + ":2912:0123456789ABCDEF", event("online:"));
    }
}
