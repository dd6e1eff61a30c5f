/*
 * Imports either one main key or up to three work keys into key group index through ArqKeyRel,
 * then reports the outcome to the listener on the Handler's thread. Callers must first choose the
 * mode with loadMainKey or loadWorkKey, since run reads only what those setters stored; if neither
 * was called, type is null and run takes the work-key path. Hex strings become bytes through
 * utils.hexStr2HexByte. The fields ret, type and wtype left by run are what the callback reports.
 */
package com.talmeria.smart.terminal.sdk.api;

import android.os.Handler;
import android.witsi.arq.ArqKeyRel;

public class LoadKeyTask implements Runnable {

    WtCallback.WtLoadKeyCallback mListener;
    Handler mHandler;

    ArqKeyRel  mArqKeyRel;

    int index;
    WtCallback.WtKeyType    type;
    String  mkey, mverbuf, mvalbuf;
    /**
     * Stays null for main-key loads; on work-key loads it names the last slot the loop reached.
     */
    WtCallback.WtWorkKeyType wtype = null;
    String[]    wkey, wverbuf, wvalbuf;

    int ret;

    public LoadKeyTask(WtCallback.WtLoadKeyCallback listener, Handler handler, ArqKeyRel arqKeyRel) {

        this.mListener = listener;
        this.mHandler = handler;
        this.mArqKeyRel = arqKeyRel;
    }

    public void loadMainKey (int index, String key, String verbuf, String valbuf) {
        this.type = WtCallback.WtKeyType.TYPE_MAIN_KEY;
        this.index = index;
        mkey = key;
        mverbuf = verbuf;
        mvalbuf = valbuf;
    }

    public void loadWorkKey (int index, String[] key, String[] verbuf, String[] valbuf) {
        this.type = WtCallback.WtKeyType.TYPE_WORK_KEY;
        this.index = index;
        wkey = key;
        wverbuf = verbuf;
        wvalbuf = valbuf;
    }

    public void run () {
        synchronized (LoadKeyTask.class) {
            int i;
            byte[] key, verbuf, valbuf;
            int verlen;

            // Any type other than TYPE_MAIN_KEY, null included, goes down the work-key path.
            if (type != WtCallback.WtKeyType.TYPE_MAIN_KEY) {

                // work key slots: 1 = PIN, 2 = MAC, 3 = track
                for (i = 1; i <= 3; i++) {
                    if (i == 1) {
                        wtype = WtCallback.WtWorkKeyType.TYPE_PIN_KEY;
                    } else if (i == 2) {
                        wtype = WtCallback.WtWorkKeyType.TYPE_MAC_KEY;
                    } else if (i == 3) {
                        wtype = WtCallback.WtWorkKeyType.TYPE_TRACK_KEY;
                    }

                    key = utils.hexStr2HexByte(wkey[i-1]);
                    verbuf = utils.hexStr2HexByte(wverbuf[i-1]);
                    // When the check value does not convert, it is passed as null with length 0.
                    verlen = verbuf == null ? 0 : verbuf.length;
                    valbuf = utils.hexStr2HexByte(wvalbuf[i-1]);
                    // A key that does not convert skips its slot and leaves ret as it was. For
                    // example, with wkey {"A1…", null, "B2…"}, only slots 1 and 3 are imported.
                    if (key == null) {
                        continue;
                    }

                    ret = mArqKeyRel.importWorkKeyGroup(0, index, i, key, key.length, verbuf,
                            verlen, valbuf);
                    // On a failed import the loop stops, wtype names the failing slot, and the
                    // negative ret is reported as WT_FAIL.
                    if (ret < 0) {
                        break;
                    }
                }
                // The group is made current even when an import failed, and the return value of
                // setCurKeyGroup is not checked.
                mArqKeyRel.setCurKeyGroup(0, index);
            } else {
                key = utils.hexStr2HexByte(mkey);
                verbuf = utils.hexStr2HexByte(mverbuf);
                verlen = verbuf == null ? 0 : verbuf.length;
                valbuf = utils.hexStr2HexByte(mvalbuf);
                // A null key is passed with length 0, like verbuf, and the device refuses it.
                ret = mArqKeyRel.importMainKeyGroup(0, index, key, key == null ? 0 : key.length, verbuf, verlen,
                        valbuf);
            }


            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Any non-negative ret counts as success here.
                    if (ret >= 0) {
                        mListener.onGetLoadKeyState(type, wtype, WtCallback.WtResult.WT_SUCC, ret);
                    } else {
                        mListener.onGetLoadKeyState(type, wtype, WtCallback.WtResult.WT_FAIL, ret);
                    }
                }
            });
        }
    }

    /**
     * Imports a PIN key into group 0, slot 1, the same slot number run uses for TYPE_PIN_KEY.
     */
    private int loadPinKey(byte[] key, byte[] verbuf, int verlen, byte[] valbuf){
        return  mArqKeyRel.importWorkKeyGroup(0, 0,
                1, key, key.length, verbuf, verlen, valbuf);
    }

    /**
     * Imports a track key into group 0, slot 3.
     */
    private int loadTrackKey(byte[] key, byte[] verbuf, int verlen, byte[] valbuf){
        return  mArqKeyRel.importWorkKeyGroup(0, 0,
                3, key, key.length, verbuf, verlen, valbuf);
    }

    /**
     * Imports a MAC key into group 0, slot 2.
     */
    private int loadMacKey(byte[] key, byte[] verbuf, int verlen, byte[] valbuf){
        return  mArqKeyRel.importWorkKeyGroup(0, 0,
                2, key, key.length, verbuf, verlen, valbuf);
    }
}
