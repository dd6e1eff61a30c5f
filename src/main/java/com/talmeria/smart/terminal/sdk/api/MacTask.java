/*
 * Computes an 8-byte MAC over data through ArqEncryption and posts the result to the listener on
 * the Handler's thread. The five-argument constructor leaves apiMode at 0, which calls
 * macCalculate with no extra parameter. The six-argument constructor sets apiMode to 1, which
 * calls commMac with random converted from hex. The class lock stops two MAC runs from
 * overlapping.
 */
package com.talmeria.smart.terminal.sdk.api;

import android.os.Handler;
import android.witsi.arq.ArqEncryption;

public class MacTask implements Runnable {

    WtCallback.WtMacCallback mListener;
    Handler mHandler;
    ArqEncryption arqEncryption;
    byte[] data;
    byte[] mac;
    /**
     * Fixed by the constructor: 0 selects macCalculate and 1 selects commMac.
     */
    int  apiMode = 0;
    int algType = 0;
    int ret;
    String random;

    public MacTask(WtCallback.WtMacCallback listener, Handler handler, ArqEncryption arqEncryption,
                   int algType, byte[] data) {

        this.mListener = listener;
        this.mHandler = handler;
        this.arqEncryption = arqEncryption;
        this.data = data;
        this.algType = algType;
    }

    /**
     * This constructor selects the commMac path. A random that does not convert from hex is passed
     * on as null with length 0.
     */
    public MacTask(WtCallback.WtMacCallback listener, Handler handler, ArqEncryption arqEncryption,
                   int algType, byte[] data, String random) {

        apiMode = 1;
        this.mListener = listener;
        this.mHandler = handler;
        this.arqEncryption = arqEncryption;
        this.data = data;
        this.algType = algType;
        this.random = random;
    }

    public void run () {
        synchronized (MacTask.class) {

            // Each run allocates a fresh buffer, and the same array reaches the listener whether
            // the call succeeded or failed.
            mac = new byte[8];
            if (apiMode == 0) {
                ret = arqEncryption.macCalculate(algType, data, data.length, null, 0,
                        mac);
            } else if (apiMode == 1){
                byte[] parabuf = utils.hexStr2HexByte(random);
                ret = arqEncryption.commMac(algType, data, data.length, parabuf, parabuf == null ? 0 : parabuf.length, mac);
            }

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Only a return of exactly 0 is success, unlike LoadKeyTask, which accepts any
                    // non-negative value.
                    if (ret == 0) {
                        mListener.onGetMacResult(WtCallback.WtResult.WT_SUCC, ret, mac);
                    } else {
                        mListener.onGetMacResult(WtCallback.WtResult.WT_FAIL, ret, mac);
                    }
                }
            });
        }
    }

}
