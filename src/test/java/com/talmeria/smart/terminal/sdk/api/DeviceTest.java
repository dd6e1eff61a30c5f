package com.talmeria.smart.terminal.sdk.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.witsi.arq.SimTerminal;

import org.junit.Test;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The device-level calls through WtDevContrl on the simulated terminal. */
public class DeviceTest extends SdkTestBase {

    /** 3DES CBC-MAC over the zero-padded data, computed here from the clear key. */
    static byte[] mac(String key, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("DESede/CBC/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(utils.hexStr2HexByte(key + key.substring(0, 16)), "DESede"),
                new IvParameterSpec(new byte[8]));
        byte[] out = c.doFinal(Arrays.copyOf(data, (data.length + 7) / 8 * 8));
        return Arrays.copyOfRange(out, out.length - 8, out.length);
    }

    byte[] mac(int algType, byte[] data, String random) {
        byte[][] got = new byte[1][];
        WtCallback.WtMacCallback cb = (status, code, mac) -> {
            got[0] = mac;
            events.add("mac:" + status);
        };
        events.clear();
        if (random == null) {
            dev.macCalculate(algType, data, cb);
        } else {
            dev.macCalculateExtend(algType, data, random, cb);
        }
        return event("mac:").equals("mac:WT_SUCC") ? got[0] : null;
    }

    @Test
    public void initDevConnectsTheDevice() {
        assertTrue(dev.isConnected());
        SimTerminal.connected = false;
        assertFalse(dev.isConnected());
    }

    @Test
    public void cardPresenceTellsSlotFromField() {
        assertFalse(dev.isIccExist() || dev.isRfExist());
        SimTerminal.insert("4F07A0000003330101");
        assertTrue(dev.isIccExist());
        assertFalse(dev.isRfExist());
        SimTerminal.remove();
        SimTerminal.tap("4F07A0000003330101");
        assertTrue(dev.isRfExist());
        assertFalse(dev.isIccExist());
    }

    @Test
    public void keyGroupsSetGetAndClear() throws Exception {
        assertEquals(0, dev.setCurrKey(3));
        assertEquals(3, dev.getCurrKey());
        loadKeys();
        assertEquals("work key loading makes its group current", 1, dev.getCurrKey());
        assertEquals(0, dev.clearKeyGroup(1));
        assertNull(mac(0, new byte[8], null));
    }

    @Test
    public void mainKeyLoadsOnlyWithItsCheckValue() throws Exception {
        String check = enc(MAIN_KEY, "0000000000000000").substring(0, 8);
        dev.loadMainKey(1, MAIN_KEY, "0000000000000000", check, (t, w, s, r) -> events.add(t + ":" + s));
        assertEquals("TYPE_MAIN_KEY:WT_SUCC", event("TYPE_MAIN_KEY"));
        events.clear();
        dev.loadMainKey(2, MAIN_KEY, "0000000000000000", "00000000", (t, w, s, r) -> events.add(t + ":" + s + ":" + r));
        assertTrue(event("TYPE_MAIN_KEY").startsWith("TYPE_MAIN_KEY:WT_FAIL:-"));
        events.clear();
        dev.loadMainKey(3, "NOT A HEX KEY", null, null, (t, w, s, r) -> events.add(t + ":" + s));
        assertEquals("TYPE_MAIN_KEY:WT_FAIL", event("TYPE_MAIN_KEY"));
    }

    @Test
    public void workKeyWithWrongCheckValueNamesItsSlot() throws Exception {
        dev.loadMainKey(1, MAIN_KEY, null, null, (t, w, s, r) -> events.add("main:" + s));
        event("main:");
        String zeros = "0000000000000000";
        dev.loadWorkKey(1, new String[] { enc(MAIN_KEY, PIN_KEY), enc(MAIN_KEY, MAC_KEY), enc(MAIN_KEY, TRACK_KEY) },
                new String[] { zeros, zeros, zeros },
                new String[] { enc(PIN_KEY, zeros).substring(0, 8), "12345678", enc(TRACK_KEY, zeros).substring(0, 8) },
                (t, w, s, r) -> events.add("work:" + w + ":" + s));
        assertEquals("work:TYPE_MAC_KEY:WT_FAIL", event("work:"));
        assertNull("no MAC key was loaded", mac(0, new byte[8], null));
    }

    @Test
    public void macOfLoadedKeyAndOfSessionKey() throws Exception {
        assertNull("no key group loaded", mac(0, new byte[8], null));
        loadKeys();
        byte[] data = "0200 payment message".getBytes();
        assertArrayEquals(mac(MAC_KEY, data), mac(0, data, null));
        String random = "0102030405060708";
        assertArrayEquals(mac(enc(MAC_KEY, random), data), mac(1, data, random));
    }

    @Test
    public void trackDataEncryptedInPlaceWithTrackKey() throws Exception {
        loadKeys();
        byte[] data = "6225881234567890".getBytes();
        byte[] expected = des(Cipher.ENCRYPT_MODE, TRACK_KEY, data);
        assertEquals(16, dev.trackDataEnc(0, data));
        assertArrayEquals(expected, data);
    }

    @Test
    public void devInfoGivesVersionsAndSerial() {
        dev.getDevInfo(new WtCallback.WtGetDevInfoCallback() {
            public void onGetDevInfo(String driveVer, String softwareVer, String sn) {
                events.add("info:" + driveVer + "," + softwareVer + "," + sn);
            }

            public void onGetDevInfoErr() {
                events.add("info:err");
            }
        });
        assertEquals("info:ARQ-SIM 1.0.0,RDP-SIM 1.0.0,SIM00000001", event("info:"));
    }

    @Test
    public void gotoCmdModePutsDeviceInCommandMode() {
        dev.gotoCmdMode(() -> events.add("exit"));
        event("exit");
        assertTrue(SimTerminal.cmdMode);
    }

    @Test
    public void ledsSwitchOnAndOff() {
        assertEquals(0, dev.Led(2, true));
        assertEquals(1, SimTerminal.leds[2]);
        assertEquals(0, dev.Led(2, false));
        assertEquals(0, SimTerminal.leds[2]);
    }

    @Test
    public void rngGivesEightFreshBytes() {
        String a = dev.getRng();
        assertTrue(a.matches("[0-9A-F]{16}"));
        assertNotEquals(a, dev.getRng());
    }

    @Test
    public void swipeGivesAccountExpiryServiceCodeAndTracks() throws Exception {
        SimTerminal.swipe("B6225881234567890^CARD/TEST^2912201", "6225881234567890=29122011234", null);
        dev.cardOperateExec(-1, 10, check);
        assertEquals("track:6225881234567890,2912,201,[B6225881234567890^CARD/TEST^2912201, 6225881234567890=29122011234, null],true",
                event("track:"));
        events.clear();
        loadKeys();
        SimTerminal.swipe(null, "6225881234567890=29122011234", null);
        dev.cardOperateExec(0, 10, check);
        String encrypted = utils.hexByte2HexStr(des(Cipher.ENCRYPT_MODE, TRACK_KEY, "6225881234567890=29122011234".getBytes()));
        assertEquals("track:6225881234567890,2912,201,[null, " + encrypted + ", null],true", event("track:"));
    }

    @Test
    public void swipeThatCannotBeEncryptedFails() {
        SimTerminal.swipe(null, "6225881234567890=29121011234", null);
        dev.cardOperateExec(0, 10, check);
        assertEquals("err:ERR_MAG_DATA_ENCRYPT_FAIL", event("err:"));
    }

    @Test
    public void chipCardsAreReportedNotRead() {
        SimTerminal.insert("4F07A0000003330101");
        dev.cardOperateExec(-1, 10, check);
        event("icc");
        SimTerminal.remove();
        SimTerminal.tap("4F07A0000003330101");
        dev.cardOperateExec(-1, 10, check);
        event("rf");
    }

    @Test
    public void cardCheckTimesOutOrIsCancelled() {
        dev.cardOperateExec(-1, 1, check);
        assertEquals("err:ERR_TIME_OUT", event("err:"));
        events.clear();
        dev.cardOperateExecExtend(-1, "0102030405060708", 30, check);
        dev.cancel();
        assertEquals("err:ERR_ESC", event("err:"));
    }

    @Test
    public void cardCheckWithDeviceGoneIsAnIoError() {
        SimTerminal.connected = false;
        dev.cardOperateExec(-1, 10, check);
        assertEquals("err:ERR_IO", event("err:"));
    }
}
