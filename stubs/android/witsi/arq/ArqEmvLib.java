/*
 * Stand-in for the terminal's device library (not shipped): the EMV kernel, a small state machine
 * on the card inserted or tapped through SimTerminal. Each pass runs on a worker thread, asks the
 * app through kernel messages and ends with emv.provider.emv_return.
 */
package android.witsi.arq;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ArqEmvLib {
    public enum TransRes { TRAN_OTHER }

    public enum ConfirmRes { ENTER, ESC }

    public enum IssReqRes { ACCEPT, DENIAL, CANCEL }

    public enum AccountSelRes { CANCEL, Default, Savings, Cheque_Debit, Credit }

    static final int DIALOG_TIMEOUT = 30, PIN_TIMEOUT = 60;
    private static final Object ABORT = new Object();

    static Trans trans;              // the open transaction, or null
    static AccountSelRes account;    // the account type chosen last
    private static int counter;      // transaction counter, for 9F36 and 9F41
    private static Object answer;    // the app's answer to what the kernel asks
    private static boolean asking;

    public ArqEmvLib(Context context, ArqReceiverListener.Stub listener) {
        Sim.register(listener);
    }

    /** Runs the pass that the parameters name: to offline authentication, continue, or the online result. */
    public void startEmv(final EmvParam param) {
        new Thread(new Runnable() {
            public void run() {
                pass(param);
            }
        }).start();
    }

    private static void pass(EmvParam p) {
        Trans t;
        synchronized (SimTerminal.class) {
            if (p.seq == EmvParam.TransEmvSeq.EMV_PROC_TO_OFFLINEAUTH && (trans == null || trans.param != p)) {
                trans = new Trans(p);
            }
            t = trans;
        }
        EmvReturn r = new EmvReturn();
        r.transRet = -1;
        if (t != null) {
            r.transRet = p.seq == EmvParam.TransEmvSeq.EMV_PROC_TO_OFFLINEAUTH ? t.first() : p.onlineResult == null ? t.cont() : t.online();
            synchronized (SimTerminal.class) {
                if (trans != t) {
                    return; // stopped or aborted meanwhile
                }
            }
            r.pin = t.pinBlock;
            r.issSres = t.scripts;
            r.signatureReq = t.signature;
        }
        Sim.send(new ArqMessage("emv.provider.emv_return", r, 0, null, null));
    }

    /** Ends the transaction open in this mode. */
    public void stopEmv(EmvParam.TransMode mode, TransRes res) {
        synchronized (SimTerminal.class) {
            if (trans != null && trans.param.transMode == mode) {
                trans = null;
                SimTerminal.class.notifyAll();
            }
        }
    }

    /** Ends the open transaction with -1. */
    public void abortEmv() {
        synchronized (SimTerminal.class) {
            if (trans == null) {
                return;
            } else if (asking) {
                answer(ABORT);
                return;
            }
            trans = null;
        }
        final EmvReturn r = new EmvReturn();
        r.transRet = -1;
        new Thread(new Runnable() {
            public void run() {
                Sim.send(new ArqMessage("emv.provider.emv_return", r, 0, null, null));
            }
        }).start();
    }

    /** Writes the requested tags that the transaction holds as TLV (tag, one length byte, value). */
    public int getEmvData(int count, int[] tags, byte[] buf, int timeout) {
        Trans t = trans;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < count; i++) {
            byte[] v = tags[i] == 0x5F57 ? accountType() : t == null ? null : t.value(tags[i]);
            if (v != null) {
                Sim.tlv(out, tags[i], v);
            }
        }
        if (out.size() > buf.length) {
            return -1;
        }
        System.arraycopy(out.toByteArray(), 0, buf, 0, out.size());
        return out.size();
    }

    private static byte[] accountType() {
        AccountSelRes a = account;
        return a == null || a == AccountSelRes.CANCEL ? null : new byte[] { (byte) ((a.ordinal() - 1) * 0x10) };
    }

    private static void answer(Object a) {
        synchronized (SimTerminal.class) {
            if (asking) {
                answer = a;
                SimTerminal.class.notifyAll();
            }
        }
    }

    public void respDisplayPromptDialog() {
        answer(Boolean.TRUE);
    }

    public void respConfirmDialog(ConfirmRes res) {
        answer(res);
    }

    /** 1-based; 0 cancels. */
    public void respAppListSelect(int sel) {
        answer(sel);
    }

    public void respCredentialsConfirm(ConfirmRes res) {
        answer(res);
    }

    public void respReferBank(IssReqRes res) {
        answer(res);
    }

    public void respAccountSelect(AccountSelRes res) {
        account = res;
        answer(res);
    }

    /** Starts the pad for the PIN asked for, with up to len digits. */
    public void respPinInputNotice(int index, final int len) {
        final Trans t;
        synchronized (SimTerminal.class) {
            if (!asking || trans == null) {
                return;
            }
            t = trans;
        }
        new Thread(new Runnable() {
            public void run() {
                byte[] block = new byte[8];
                ArqInput.PinInputRes res = Sim.pad("emv.provider.", t.pan(), len, PIN_TIMEOUT, null, block);
                if (res == null) {
                    return; // the app answered instead
                }
                if (res == ArqInput.PinInputRes.PIN_ENTER) {
                    t.pinBlock = block;
                }
                Sim.send(new ArqMessage("emv.provider.pin_finish_notification", null, 0, res, block));
                answer(res);
            }
        }).start();
    }

    /** The app's own PIN answers the kernel; state is a PinInputRes ordinal. */
    public void respPinInputNotice(int id, int state, String pin) {
        ArqInput.PinInputRes res = ArqInput.PinInputRes.values()[state];
        byte[] key = Sim.key(1, null);
        if (res == ArqInput.PinInputRes.PIN_ENTER && key == null) {
            res = ArqInput.PinInputRes.PIN_KEY_NOT_SET;
        }
        Trans t = trans;
        respPin(res, res == ArqInput.PinInputRes.PIN_ENTER && t != null ? Sim.encrypt(key, Sim.pinBlock(pin, t.pan())) : null);
    }

    /** The app's ready PIN block answers the kernel; state is a PinInputRes ordinal. */
    public void respPinInputNotice(int state, byte[] pinBlock) {
        ArqInput.PinInputRes res = ArqInput.PinInputRes.values()[state];
        respPin(res, res == ArqInput.PinInputRes.PIN_ENTER ? pinBlock : null);
    }

    private static void respPin(ArqInput.PinInputRes res, byte[] block) {
        synchronized (SimTerminal.class) {
            if (!asking || trans == null) {
                return;
            }
            trans.pinBlock = block;
            Sim.padSession++; // ends a pad entry still running
            answer(res);
        }
    }

    /** The app ends the pad entry. */
    public void reqPinInputDone(ConfirmRes res) {
        Sim.done(res);
    }

    /** Acknowledges a count message; the simulated kernel does not wait for it. */
    public void respNumOfPinNotice() {
    }

    /** Acknowledges the finish message; the simulated kernel does not wait for it. */
    public void respPinInputDoneNotice() {
    }

    static class Trans {
        final EmvParam param;
        Map<Integer, byte[]> app;
        boolean activated, signature;
        int result, count;
        byte[] pinBlock, random = new byte[4], scripts = new byte[0], cvmResult = { 0x3F, 0, 0 };

        Trans(EmvParam param) {
            this.param = param;
        }

        /** Sends a kernel message and waits for the app's answer: null on timeout or stop. */
        Object ask(String action, Holder content, int value, int timeoutS) {
            synchronized (SimTerminal.class) {
                answer = null;
                asking = true;
            }
            Sim.send(new ArqMessage(action, content, value, null, null));
            long end = Sim.now() + timeoutS * 1000L;
            synchronized (SimTerminal.class) {
                try {
                    while (answer == null && trans == this && Sim.now() < end) {
                        SimTerminal.class.wait(Math.max(1, end - Sim.now()));
                    }
                } catch (InterruptedException e) {
                    answer = null;
                }
                Object a = answer;
                answer = null;
                asking = false;
                return a;
            }
        }

        int first() {
            boolean rfMode = param.transMode == EmvParam.TransMode.TRAN_MODE_RF;
            List<Map<Integer, byte[]>> apps;
            synchronized (SimTerminal.class) {
                apps = rfMode ? SimTerminal.rf : SimTerminal.icc;
            }
            if (apps == null) {
                return -1;
            } else if (rfMode && !activated) {
                activated = true;
                return 18;
            } else if (apps.isEmpty()) {
                return -14;
            }
            app = apps.get(0);
            if (apps.size() > 1) {
                CandidateList c = new CandidateList();
                c.list = new String[apps.size()];
                for (int i = 0; i < c.list.length; i++) {
                    c.list[i] = label(apps.get(i));
                }
                c.timeOuts = DIALOG_TIMEOUT;
                Object a = ask("emv.provider.candidate_Sel_dialog", c, 0, DIALOG_TIMEOUT);
                if (!(a instanceof Integer) || (Integer) a < 1 || (Integer) a > apps.size()) {
                    return -1;
                }
                app = apps.get((Integer) a - 1);
            } else if (app.containsKey(0x87) && (app.get(0x87)[0] & 0x80) != 0
                    && ask("emv.provider.confirm_dialog", dialog("Confirm application", label(app)), 0, DIALOG_TIMEOUT) != ConfirmRes.ENTER) {
                return -1;
            }
            synchronized (SimTerminal.class) {
                count = ++counter;
            }
            new SecureRandom().nextBytes(random);
            if (rfMode && param.rfTransId != EmvParam.RfTransId.ONLY_PBOC) {
                return result(expired() ? 14 : amount() <= Long.parseLong(Sim.hex(app.getOrDefault(0x9F79, new byte[] { 0 }))) ? 13 : 15);
            }
            return 0;
        }

        int cont() {
            if (app == null) {
                return -1;
            }
            if (param.accountSel) {
                Object a = ask("emv.provider.acctype_Sel_dialog", null, DIALOG_TIMEOUT, DIALOG_TIMEOUT);
                if (!(a instanceof AccountSelRes) || a == AccountSelRes.CANCEL) {
                    return -1;
                }
            }
            byte[] cvm = app.get(0x8E);
            int rule = cvm != null && cvm.length >= 10 ? cvm[8] & 0x3F : 0x3F;
            if (rule == 0x02) {
                byte[] tries = app.get(0x9F17);
                if (tries != null && tries[0] == 1
                        && ask("emv.provider.prompt_dialog", dialog("PIN", "Last PIN try"), 0, DIALOG_TIMEOUT) != Boolean.TRUE) {
                    return -1;
                }
                PinInputContent pc = new PinInputContent();
                pc.type = PinInputContent.ONLINE_PIN;
                Object a = ask("emv.provider.pin_input_notification", pc, 0, PIN_TIMEOUT + 5);
                if (a != ArqInput.PinInputRes.PIN_ENTER && a != ArqInput.PinInputRes.PIN_BYPASS) {
                    return -1;
                }
            } else if (rule == 0x20) {
                CertConfirmContent cc = new CertConfirmContent();
                cc.certType = Sim.hex(app.getOrDefault(0x9F62, new byte[0]));
                cc.certNo = new String(app.getOrDefault(0x9F61, new byte[0]));
                cc.timeOut = DIALOG_TIMEOUT;
                if (ask("emv.provider.cert_confirm_dialog", cc, 0, DIALOG_TIMEOUT) != ConfirmRes.ENTER) {
                    return -1;
                }
            }
            signature = rule == 0x1E;
            if (rule != 0x3F) {
                cvmResult = new byte[] { cvm[8], cvm[9], (byte) (signature ? 0 : 2) };
            }
            return result(expired() ? 2 : param.forceOnline || amount() > floorLimit() ? 3 : 1);
        }

        int online() {
            int ret = 2;
            if (param.onlineResult == EmvParam.TransOnlineResult.EMV_TRANS_ONLINESUCC_ACCEPT) {
                ret = 1;
            } else if (param.onlineResult == EmvParam.TransOnlineResult.EMV_TRANS_ONLINESUCC_ISSREF) {
                IssRefContent ic = new IssRefContent();
                ic.pan = pan();
                ic.timeouts = DIALOG_TIMEOUT;
                Object a = ask("emv.provider.issRef_dialog", ic, 0, DIALOG_TIMEOUT);
                ret = a == IssReqRes.ACCEPT ? 1 : a == IssReqRes.DENIAL ? 2 : -1;
            }
            Map<Integer, byte[]> f55 = param.field55 == null ? null : Sim.tlv(param.field55);
            if (f55 != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (Map.Entry<Integer, byte[]> e : f55.entrySet()) {
                    if (e.getKey() == 0x71 || e.getKey() == 0x72) {
                        Map<Integer, byte[]> s = Sim.tlv(e.getValue());
                        out.write(0x20); // script performed
                        out.write(s != null && s.containsKey(0x9F18) ? s.get(0x9F18) : new byte[4], 0, 4);
                    }
                }
                scripts = out.toByteArray();
            }
            return result(ret);
        }

        private int result(int r) {
            result = r;
            return r;
        }

        private static DialogContent dialog(String title, String msg) {
            DialogContent d = new DialogContent();
            d.title = title;
            d.msg = msg;
            d.timeouts = DIALOG_TIMEOUT;
            return d;
        }

        private static String label(Map<Integer, byte[]> app) {
            return app.containsKey(0x50) ? new String(app.get(0x50)) : Sim.hex(app.getOrDefault(0x4F, new byte[0]));
        }

        String pan() {
            if (app == null) {
                return null;
            }
            String s = app.containsKey(0x5A) ? Sim.hex(app.get(0x5A)) : Sim.hex(app.getOrDefault(0x57, new byte[0])).split("D")[0];
            return s.replace("F", "");
        }

        private static String today() {
            String date = SimTerminal.date;
            return date != null ? date.substring(2, 8) : new SimpleDateFormat("yyMMdd").format(new Date());
        }

        private boolean expired() {
            return app.containsKey(0x5F24) && Sim.hex(app.get(0x5F24)).compareTo(today()) < 0;
        }

        private long amount() {
            return Math.round(param.cash * 100);
        }

        /** The loaded AID parameters that the application's AID begins with, or null. */
        private Map<Integer, byte[]> aidParams() {
            String aid = app == null ? "-" : Sim.hex(app.getOrDefault(0x4F, new byte[0]));
            synchronized (SimTerminal.class) {
                for (Map.Entry<String, Map<Integer, byte[]>> e : SimTerminal.aids.entrySet()) {
                    if (aid.startsWith(e.getKey())) {
                        return e.getValue();
                    }
                }
            }
            return null;
        }

        /** The floor limit (9F1B) of the application's AID parameters; 0 without one. */
        private long floorLimit() {
            Map<Integer, byte[]> p = aidParams();
            return p != null && p.containsKey(0x9F1B) ? Long.parseLong(Sim.hex(p.get(0x9F1B)), 16) : 0;
        }

        private static byte[] bcd(long v, int len) {
            return Sim.hex(String.format("%0" + 2 * len + "d", v));
        }

        byte[] value(int tag) {
            switch (tag) {
                case 0x9F02:
                    return bcd(amount(), 6);
                case 0x9F03:
                    return new byte[6];
                case 0x9A:
                    return Sim.hex(today());
                case 0x9C:
                    return new byte[] { (byte) param.transType.code };
                case 0x9F37:
                    return random;
                case 0x9F36:
                    return new byte[] { (byte) (count >> 8), (byte) count };
                case 0x9F41:
                    return bcd(count, 4);
                case 0x95:
                    byte[] tvr = new byte[5];
                    tvr[1] = (byte) (app != null && expired() ? 0x40 : 0);
                    tvr[3] = (byte) ((app != null && amount() > floorLimit() ? 0x80 : 0) | (param.forceOnline ? 0x08 : 0));
                    return tvr;
                case 0x9F34:
                    return cvmResult;
                case 0x84:
                    return app == null ? null : app.get(0x4F);
                case 0x9F27:
                    return new byte[] { (byte) (result == 1 || result == 13 ? 0x40 : result == 2 || result == 14 ? 0x00 : 0x80) };
                case 0x9F26:
                    return cryptogram();
            }
            if (app != null && app.containsKey(tag)) {
                return app.get(tag);
            }
            Map<Integer, byte[]> p = aidParams();
            if (p != null && p.containsKey(tag)) {
                return p.get(tag);
            }
            Map<Integer, byte[]> config = SimTerminal.termConfig;
            return config == null ? null : config.get(tag);
        }

        /** The application cryptogram: a SHA-256 digest over the transaction data, cut to 8 bytes. */
        private byte[] cryptogram() {
            try {
                // This stub computes 9F26 from terminal-side values alone. In EMV the card itself
                // produces the application cryptogram in its GENERATE AC response, using a key the
                // terminal never holds.
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                for (int tag : new int[] { 0x9F02, 0x9F03, 0x9F1A, 0x95, 0x5F2A, 0x9A, 0x9C, 0x9F37, 0x82, 0x9F36 }) {
                    byte[] v = value(tag);
                    if (v != null) {
                        md.update(v);
                    }
                }
                return java.util.Arrays.copyOf(md.digest(), 8);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
