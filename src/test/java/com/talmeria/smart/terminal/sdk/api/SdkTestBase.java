/*
 * Sets each test up against a reset simulated terminal, with the controller from
 * WtDevContrl.getInstance() initialised again on the new application context. The card-check and
 * EMV callbacks only append strings to events. event() blocks, running the main looper, until a
 * string with the wanted prefix is there, so tests drive the SDK and then wait for outcomes. The
 * helpers build chip card data, load keys into group 1 and compute expected PIN blocks with the
 * JDK's DESede cipher. A contact EMV test calls initEmv, then startContact.
 */
package com.talmeria.smart.terminal.sdk.api;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.witsi.arq.EmvParam;
import android.witsi.arq.SimTerminal;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** A fresh simulated terminal and a fresh SDK for each test, and what the callbacks reported. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /**
     * Each key is 32 hex digits, a double-length key; des() turns it into a triple-length one.
     */
    static final String MAIN_KEY = "0123456789ABCDEFFEDCBA9876543210";
    static final String PIN_KEY = "11111111111111112222222222222222";
    static final String MAC_KEY = "33333333333333334444444444444444";
    static final String TRACK_KEY = "55555555555555556666666666666666";

    final WtDevContrl dev = WtDevContrl.getInstance();
    Context ctx;
    /** Each callback as "name:arguments", in the order they came. */
    final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    public void freshTerminal() {
        // The terminal is reset before initDev, so the SDK is initialised against the fresh
        // simulator state.
        SimTerminal.reset();
        ctx = RuntimeEnvironment.getApplication();
        dev.initDev(ctx);
    }

    final WtCallback.WtCardCheckCallback check = new WtCallback.WtCardCheckCallback() {
        public void onTrackExistence(String acc, String expiry, String svc, String[] tracks, boolean chip) {
            events.add("track:" + acc + "," + expiry + "," + svc + "," + Arrays.toString(tracks) + "," + chip);
        }

        public void onIccExistence() {
            events.add("icc");
        }

        public void onRfExistence() {
            events.add("rf");
        }

        public void onCardCheckErr(WtCallback.WtCardCheckErrResult result, int code) {
            // Only the result is recorded; code is dropped.
            events.add("err:" + result);
        }
    };

    static final String PAN = "6225881234567890";
    static final String DEBIT = "A000000333010101", CREDIT = "A000000333010102";

    /** A chip card application: its AID, first CVM rule (1F none, 1E signature, 02 online PIN, 20 certificate) and more tags. */
    static String app(String aid, String cvm, String more) {
        // Builds TLV hex: 4F and 5A of 8 bytes each, 57 of 14 bytes (16 PAN digits, D, 2912 and
        // the rest), 5F24 291231, 5F34 01, and 8E of 10 bytes (eight zero bytes, the rule, then
        // condition 03). So cvm "02" makes 8E end in 0203, and more is appended raw, for example
        // "9F170101".
        return "4F08" + aid + "5A08" + PAN + "570E" + PAN + "D29122011234" + "5F2403291231" + "5F340101"
                + "8E0A0000000000000000" + cvm + "03" + more;
    }

    /**
     * Both the online request and the completion set this field, so it holds whichever came last.
     */
    byte[] icData;
    /** Run when the kernel asks for the PIN, before the SDK starts the pad. */
    Runnable onPinStart;
    final WtCallback.WtEmvExecCallback emv = new WtCallback.WtEmvExecCallback() {
        public void onEmvGetPan(String pan) {
            events.add("pan:" + pan);
        }

        public WtCallback.EmvPinParam onEmvPinStart(String pan, int bypassFlag, String panNum) {
            events.add("pinStart:" + pan);
            // Runs synchronously, so whatever it sends reaches the SDK before onEmvPinStart
            // returns null.
            if (onPinStart != null) {
                onPinStart.run();
            }
            return null;
        }

        public void onEmvPinKey(int key) {
            events.add("pinKey:" + key);
        }

        public void onEmvPinComplete(WtCallback.WtEmvPinCompleteState state, byte[] pinblock) {
            events.add("pinDone:" + state + ":" + utils.hexByte2HexStr(pinblock));
        }

        public void onEmvRequestOnline(String cardNum, String appExpireDate, String cardExpireDate, byte[] pin,
                                       byte[] extraData, byte[] icData) {
            SdkTestBase.this.icData = icData;
            events.add("online:" + cardNum + ":" + cardExpireDate + ":" + utils.hexByte2HexStr(pin));
        }

        public void onIccComplete(TRANS_RESULT ret, byte[] tag, byte[] tagLen, boolean b, int cardType) {
            icData = tag;
            events.add("done:" + ret + ":" + utils.hexByte2HexStr(tagLen) + ":" + b);
        }

        public void onError(WtCallback.WtEmvExecErrResult result, int serrcode) {
            events.add("error:" + result);
        }
    };

    void initEmv() {
        dev.initEmv(0, state -> events.add("init:" + state));
        // Waits for any init: event without checking its state.
        event("init:");
    }

    /** Inserts the card, checks for it and starts a contact transaction of amount. */
    void startContact(double amount, String... apps) {
        SimTerminal.insert(apps);
        dev.cardOperateExec(-1, 10, check);
        // This wait, and the later "pan:" wait, find the first match in events. A second
        // transaction in one test needs events cleared first, or the waits return at once on the
        // old events.
        event("icc");
        dev.IccPbocExec(EmvParam.TransType.EMV_TRANS_SALE, amount, false, emv);
    }

    /** Runs the main looper until cond holds; fails after 15 s. */
    static void await(BooleanSupplier cond) {
        // Each pass runs queued main-looper work, then sleeps 5 ms to let worker threads go on. A
        // condition never met fails once 15000 ms have passed.
        long end = System.currentTimeMillis() + 15000;
        while (!cond.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure rather than being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /** The first event that begins with prefix, once it has come. */
    String event(String prefix) {
        // A one-element array lets the lambda hand back the match, since a lambda can only capture
        // effectively final locals.
        String[] found = new String[1];
        await(() -> {
            for (String e : events) {
                if (e.startsWith(prefix)) {
                    found[0] = e;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    static byte[] des(int mode, String key, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
        // K1K2 becomes K1K2K1: for PIN_KEY that is sixteen 1s, sixteen 2s, then sixteen 1s again,
        // 24 bytes.
        byte[] k = utils.hexStr2HexByte(key + key.substring(0, 16));
        c.init(mode, new SecretKeySpec(k, "DESede"));
        // NoPadding needs whole 8-byte blocks, so data is zero-filled up to a multiple of 8: 5
        // bytes become 8, 16 stay 16.
        return c.doFinal(Arrays.copyOf(data, (data.length + 7) / 8 * 8));
    }

    static String enc(String key, String data) throws Exception {
        return utils.hexByte2HexStr(des(Cipher.ENCRYPT_MODE, key, utils.hexStr2HexByte(data)));
    }

    /** Loads the main key and the three work keys, encrypted under it, into group 1. */
    void loadKeys() throws Exception {
        // A failure status never matches "main:WT_SUCC", so it shows up as the 15 s timeout.
        dev.loadMainKey(1, MAIN_KEY, null, null, (t, w, s, r) -> events.add("main:" + s));
        event("main:WT_SUCC");
        // Work keys go in the order PIN, MAC, track, each encrypted under MAIN_KEY; the other two
        // arrays hold three nulls each.
        dev.loadWorkKey(1, new String[] { enc(MAIN_KEY, PIN_KEY), enc(MAIN_KEY, MAC_KEY), enc(MAIN_KEY, TRACK_KEY) },
                new String[3], new String[3], (t, w, s, r) -> events.add("work:" + s));
        event("work:WT_SUCC");
    }

    /** The ISO 9564 format 0 block of pin for pan, encrypted under key. */
    static String pinBlock(String key, String pin, String pan) throws Exception {
        // For "1234": "0" + "4" + "1234" + F padding, cut to 16 digits, gives 041234FFFFFFFFFF.
        long field = Long.parseUnsignedLong(("0" + pin.length() + pin + "FFFFFFFFFFFFFF").substring(0, 16), 16);
        // Takes the 12 PAN digits before the last one: for PAN they are 588123456789, read as the
        // field 0000588123456789.
        long panField = Long.parseLong(pan.substring(pan.length() - 13, pan.length() - 1), 16);
        // The XOR of the two fields, 04126C7EDCBA9876 for "1234" and PAN, is encrypted and written
        // as 16 uppercase hex digits.
        return enc(key, String.format("%016X", field ^ panField));
    }
}
