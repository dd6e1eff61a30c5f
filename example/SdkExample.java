import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.witsi.arq.EmvParam;
import android.witsi.arq.SimTerminal;

import com.talmeria.smart.terminal.sdk.api.WtCallback;
import com.talmeria.smart.terminal.sdk.api.WtDevContrl;
import com.talmeria.smart.terminal.sdk.api.WtPrintStringSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/**
 * What a POS app does with the SDK, step by step, on the simulated terminal: Robolectric plays the
 * Android host and SimTerminal the cardholder. Each callback's result goes to standard output.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    private final WtDevContrl dev = WtDevContrl.getInstance();
    private volatile boolean stepDone;

    /** Lets the app's main looper run until the step's last callback has come. */
    private void awaitStep() throws InterruptedException {
        while (!stepDone) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        stepDone = false;
    }

    private void done(String line) {
        System.out.println(line);
        stepDone = true;
    }

    private static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data == null ? new byte[0] : data) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        dev.initDev(context);

        dev.getDevInfo(new WtCallback.WtGetDevInfoCallback() {
            public void onGetDevInfo(String driveVer, String softwareVer, String sn) {
                done("device: driver " + driveVer + ", software " + softwareVer + ", serial " + sn);
            }

            public void onGetDevInfoErr() {
                done("device: no answer");
            }
        });
        awaitStep();

        // Keys from the key management host: the main key in clear, the work keys (PIN, MAC,
        // track) encrypted under it, each with its check value.
        String zeros = "0000000000000000";
        dev.loadMainKey(1, "0123456789ABCDEFFEDCBA9876543210", zeros, "08D7B4FB",
                (type, wtype, status, ret) -> done("main key: " + status));
        awaitStep();
        dev.loadWorkKey(1, new String[] { "9B3A7B883A100F73B4ABA2BB791C50E7", "5ADC39F46164960E17B9F1B1A1B2D33C",
                        "00396833D152DA8EE9225CA7B2F0EF16" }, new String[] { zeros, zeros, zeros },
                new String[] { "D2B91CC5", "E18DE25E", "DDB7368E" },
                (type, wtype, status, ret) -> done("work keys: " + status));
        awaitStep();

        dev.macCalculate(0, "0200 payment 12.00".getBytes(), (status, code, mac) -> done("MAC: " + status + " " + hex(mac)));
        awaitStep();

        WtCallback.WtCardCheckCallback cardCheck = new WtCallback.WtCardCheckCallback() {
            public void onTrackExistence(String account, String expiry, String serviceCode, String[] tracks, boolean chip) {
                done("card check: swiped, account " + account + ", expiry " + expiry + ", service code " + serviceCode
                        + ", track 2 " + tracks[1]);
            }

            public void onIccExistence() {
                done("card check: chip card inserted");
            }

            public void onRfExistence() {
                done("card check: contactless card");
            }

            public void onCardCheckErr(WtCallback.WtCardCheckErrResult result, int code) {
                done("card check: " + result);
            }
        };
        SimTerminal.swipe(null, "6225881234567890=29122011234", null);
        dev.cardOperateExec(-1, 30, cardCheck);
        awaitStep();

        dev.initEmv(0, state -> done("EMV init: " + state));
        awaitStep();

        // A chip card whose cardholder verification is online PIN.
        SimTerminal.insert("4F08A0000003330101015005444542495457" + "0E6225881234567890D29122011234"
                + "5A0862258812345678905F24032912315F3401018E0A00000000000000000203");
        dev.cardOperateExec(-1, 30, cardCheck);
        awaitStep();

        WtCallback.WtEmvExecCallback emv = new WtCallback.WtEmvExecCallback() {
            public void onEmvGetPan(String pan) {
                done("EMV: card " + pan);
            }

            public WtCallback.EmvPinParam onEmvPinStart(String pan, int bypassFlag, String panNum) {
                System.out.println("EMV: PIN asked for card " + pan + "; the cardholder types 1234 and enter");
                SimTerminal.keys("1234E");
                return new WtCallback.EmvPinParam(1, 6, 60);
            }

            public void onEmvPinKey(int key) {
                System.out.println("EMV: PIN digits typed " + key);
            }

            public void onEmvPinComplete(WtCallback.WtEmvPinCompleteState state, byte[] pinblock) {
                System.out.println("EMV: PIN " + state + " " + hex(pinblock));
            }

            public void onEmvRequestOnline(String cardNum, String appExpireDate, String cardExpireDate, byte[] pin,
                                           byte[] extraData, byte[] icData) {
                done("EMV: online request for card " + cardNum + ", PIN block " + hex(pin) + ", ICC data " + hex(icData));
            }

            public void onIccComplete(TRANS_RESULT ret, byte[] tag, byte[] tagLen, boolean signature, int cardType) {
                done("EMV: " + ret);
            }

            public void onError(WtCallback.WtEmvExecErrResult result, int serrcode) {
                done("EMV: " + result + " " + serrcode);
            }
        };
        dev.IccPbocExec(EmvParam.TransType.EMV_TRANS_SALE, 600.00, false, emv);
        awaitStep();
        dev.ContinuePbocExec(emv);
        awaitStep();
        // The host approves: response code 00.
        dev.IccPbocOnlineAuthExec("00", null, emv);
        awaitStep();

        dev.printString(3, Arrays.asList(new WtPrintStringSet("SALE", 32, WtPrintStringSet.ALIGN_CENTER),
                new WtPrintStringSet("CARD 622588******7890", 24, WtPrintStringSet.ALIGN_LEFT),
                new WtPrintStringSet("AMOUNT 600.00", 24, WtPrintStringSet.ALIGN_RIGHT)),
                result -> done("receipt: printed " + (result == 0 ? SimTerminal.paper : "failed " + result)));
        awaitStep();
    }
}
