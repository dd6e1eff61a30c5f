package com.talmeria.smart.terminal.sdk.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.witsi.arq.ArqEmvCommon;
import android.witsi.arq.ArqEmvLib;
import android.witsi.arq.EmvParam;
import android.witsi.arq.SimTerminal;

import com.talmeria.smart.terminal.sdk.emvDialog.EmvAcctypeSel;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Arrays;

/** EMV init, parameters, transactions and the kernel dialogs. */
public class EmvTest extends SdkTestBase {

    /** The dialog showing now, once one shows. */
    static AlertDialog dialog() {
        AlertDialog[] d = new AlertDialog[1];
        await(() -> (d[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && d[0].isShowing());
        return d[0];
    }

    /** Lets the kernel's dialog time out: it must close and answer at once, as the kernel is still waiting. */
    static void timeOut(AlertDialog d) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertFalse("a dialog left to time out closes", d.isShowing());
    }

    static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The value of tag in TLV data, as hex. */
    static String tag(byte[] tlv, String tag) {
        String hex = utils.hexByte2HexStr(tlv);
        for (int i = 0; i < hex.length(); ) {
            int tagLen = (Integer.parseInt(hex.substring(i, i + 2), 16) & 0x1F) == 0x1F ? 4 : 2;
            int len = Integer.parseInt(hex.substring(i + tagLen, i + tagLen + 2), 16) * 2;
            if (hex.startsWith(tag, i) && tag.length() == tagLen) {
                return hex.substring(i + tagLen + 2, i + tagLen + 2 + len);
            }
            i += tagLen + 2 + len;
        }
        return null;
    }

    @Test
    public void initEmvLoadsBuiltInParametersWhenMissing() {
        assertEquals(-5, new ArqEmvCommon(ctx).emvInit(0));
        initEmv();
        assertEquals("init:EMVINIT_SUCC", event("init:"));
        assertEquals(0, new ArqEmvCommon(ctx).emvInit(0));
        events.clear();
        initEmv();
        assertEquals("init:EMVINIT_SUCC", event("init:"));
    }

    @Test
    public void parameterUpdatesReportTheEntryThatFailed() {
        WtCallback.WtEmvParamUpdate cb = new WtCallback.WtEmvParamUpdate() {
            public void onSucc() {
                events.add("update:ok");
            }

            public void onErr(WtCallback.WtEmvParamUpdateErrResult result, int code) {
                events.add("update:" + result + ":" + code);
            }
        };
        dev.emvAidUpdateTask(new String[] { "9F0608A0000003330101019F1B0400002710", "DF0101009F1B0400002710" }, cb);
        assertEquals("update:EMV_MUST_ELEM_MISS:1", event("update:"));
        events.clear();
        dev.emvAidUpdateTask(new String[] { "" }, cb);
        assertEquals("update:EMV_PARAM_PARSE_FAIL:0", event("update:"));
        events.clear();
        dev.emvCapkUpdateTask(new String[] { "9F0605A000000333DF0281", "9F0605A0000003339F220101" }, cb);
        assertEquals("update:EMV_PARAM_PARSE_FAIL:0", event("update:"));
        events.clear();
        dev.emvCapkUpdateTask(new String[] { "9F0605A0000003339F220101DF040103" }, cb);
        assertEquals("update:ok", event("update:"));
    }

    /** A contact transaction of 600.00 (above the 500.00 floor limit) up to the online request. */
    void goOnline() {
        startContact(600, app(DEBIT, "1F", ""));
        assertEquals("pan:" + PAN, event("pan:"));
        dev.ContinuePbocExec(emv);
        assertEquals("online:" + PAN + ":2912:null", event("online:"));
    }

    @Test
    public void contactOnlineAcceptOrDenyByHostCode() {
        initEmv();
        goOnline();
        assertEquals("000000060000", tag(icData, "9F02"));
        IccInfo info = dev.getIcCardInfo();
        assertEquals(Arrays.asList(PAN, "2912", "291231", "001"),
                Arrays.asList(info.getPan(), info.getCardExpireDate(), info.getAppExpireDate(), info.getCardSn()));
        dev.IccPbocOnlineAuthExec("00", utils.hexStr2HexByte("720A9F180412345678860100"), emv);
        assertEquals("done:EMV_TRANS_ACCEPT:2012345678:false", event("done:"));
        assertEquals("40", tag(icData, "9F27"));
        events.clear();
        goOnline();
        dev.IccPbocOnlineAuthExec("05", null, emv);
        assertEquals("done:EMV_TRANS_DENIAL:null:false", event("done:"));
    }

    @Test
    public void contactOfflineDecidedByFloorLimitExpiryAndApplications() {
        initEmv();
        startContact(100, app(DEBIT, "1E", ""));
        event("pan:");
        WtCallback.WtEmvExecCallback other = (WtCallback.WtEmvExecCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { WtCallback.WtEmvExecCallback.class }, (p, m, a) -> {
                    events.add("by:other");
                    return m.invoke(emv, a);
                });
        dev.ContinuePbocExec(other);
        assertEquals("done:EMV_TRANS_ACCEPT:null:true", event("done:"));
        assertTrue("the listener given to continue gets the result", events.contains("by:other"));
        assertFalse(events.toString().contains("online:"));
        events.clear();
        startContact(100, app(DEBIT, "1F", "5F2403200101"));
        event("pan:");
        dev.ContinuePbocExec(emv);
        assertEquals("done:EMV_TRANS_DENIAL:null:false", event("done:"));
        events.clear();
        startContact(100);
        assertEquals("done:EMV_TRANS_FALLBACK:null:false", event("done:"));
    }

    @Test
    public void contactlessPbocRestartsAfterActivation() {
        initEmv();
        SimTerminal.tap(app(DEBIT, "1F", ""));
        dev.cardOperateExec(-1, 10, check);
        event("rf");
        dev.RfPbocExec(EmvParam.TransType.EMV_TRANS_SALE, 100, false, emv);
        assertEquals("pan:" + PAN, event("pan:"));
        dev.ContinuePbocExec(emv);
        assertEquals("done:EMV_TRANS_ACCEPT:null:false", event("done:"));
    }

    @Test
    public void qpbocAcceptsWithinBalanceElseGoesOnline() {
        initEmv();
        SimTerminal.tap(app(DEBIT, "1F", "9F7906000000010000"));
        dev.cardOperateExec(-1, 10, check);
        event("rf");
        dev.QpbocExec(EmvParam.TransType.EMV_TRANS_SALE, 50, false, emv);
        assertEquals("done:EMV_TRANS_QPBOC_ACCEPT:null:false", event("done:"));
        events.clear();
        dev.QpbocExec(EmvParam.TransType.EMV_TRANS_SALE, 200, false, emv);
        assertEquals("done:EMV_TRANS_QPBOC_ONLINE:null:false", event("done:"));
        assertEquals("80", tag(icData, "9F27"));
    }

    @Test
    public void candidateChosenIsTheApplicationUsedOrCancelTerminates() {
        initEmv();
        startContact(100, app(DEBIT, "1F", "50054445424954"), app(CREDIT, "1F", "5006435245444954"));
        AlertDialog d = dialog();
        assertEquals(Arrays.asList("DEBIT", "CREDIT"), Arrays.asList(shadowOf(d).getItems()));
        shadowOf(d).clickOnItem(1);
        click(d, AlertDialog.BUTTON_POSITIVE);
        event("pan:");
        dev.ContinuePbocExec(emv);
        event("done:EMV_TRANS_ACCEPT");
        assertEquals(CREDIT, tag(icData, "84"));
        events.clear();
        startContact(100, app(DEBIT, "1F", ""), app(CREDIT, "1F", ""));
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("done:EMV_TRANS_TERMINATE:null:false", event("done:"));
        events.clear();
        startContact(100, app(DEBIT, "1F", ""), app(CREDIT, "1F", ""));
        timeOut(dialog());
        assertEquals("done:EMV_TRANS_TERMINATE:null:false", event("done:"));
        events.clear();
        startContact(100, app(DEBIT, "1F", ""), app(CREDIT, "1F", ""));
        dialog();
        dev.destroy();
        assertEquals("done:EMV_TRANS_TERMINATE:null:false", event("done:"));
    }

    @Test
    public void confirmDialogShowsTheApplication() {
        initEmv();
        startContact(100, app(DEBIT, "1F", "500544454249548701" + "81"));
        AlertDialog d = dialog();
        assertEquals("DEBIT", shadowOf(d).getMessage().toString());
        click(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("pan:" + PAN, event("pan:"));
        events.clear();
        startContact(100, app(DEBIT, "1F", "500544454249548701" + "81"));
        timeOut(dialog());
        assertEquals("done:EMV_TRANS_TERMINATE:null:false", event("done:"));
    }

    @Test
    public void certificateDialogShowsTypeAndNumber() {
        initEmv();
        startContact(100, app(DEBIT, "20", "9F6201009F6106313233343536"));
        event("pan:");
        dev.ContinuePbocExec(emv);
        AlertDialog d = dialog();
        assertEquals("00:123456", shadowOf(d).getMessage().toString());
        click(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("done:EMV_TRANS_ACCEPT:null:false", event("done:"));
        events.clear();
        startContact(100, app(DEBIT, "20", ""));
        event("pan:");
        dev.ContinuePbocExec(emv);
        timeOut(dialog());
        assertEquals("done:EMV_TRANS_TERMINATE:null:false", event("done:"));
    }

    @Test
    public void issuerReferralApprovedOrDeclinedOffline() {
        initEmv();
        for (int choice = 0; choice < 2; choice++) {
            events.clear();
            goOnline();
            dev.IccPbocOnlineAuthExec("01", null, emv);
            AlertDialog d = dialog();
            assertTrue(shadowOf(d).getMessage().toString().endsWith(PAN));
            click(d, AlertDialog.BUTTON_POSITIVE);
            AlertDialog sel = dialog();
            shadowOf(sel).clickOnItem(choice);
            click(sel, AlertDialog.BUTTON_POSITIVE);
            assertEquals(choice == 0 ? "done:EMV_TRANS_ACCEPT:null:false" : "done:EMV_TRANS_DENIAL:null:false", event("done:"));
        }
        events.clear();
        goOnline();
        dev.IccPbocOnlineAuthExec("01", null, emv);
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        timeOut(dialog());
        assertEquals("done:EMV_TRANS_TERMINATE:null:false", event("done:"));
    }

    @Test
    public void accountTypeChosenReachesTheKernel() {
        new EmvAcctypeSel(ctx, 30);
        AlertDialog d = dialog();
        shadowOf(d).clickOnItem(1);
        click(d, AlertDialog.BUTTON_POSITIVE);
        byte[] buf = new byte[8];
        assertEquals(4, new ArqEmvLib(ctx, null).getEmvData(1, new int[] { 0x5F57 }, buf, 0));
        assertArrayEquals(utils.hexStr2HexByte("5F570110"), Arrays.copyOf(buf, 4));
    }
}
