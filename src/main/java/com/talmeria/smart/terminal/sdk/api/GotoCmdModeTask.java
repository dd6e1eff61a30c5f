/*
 * Asks ArqMisc to enter command mode and then posts onExit to the listener on the Handler's
 * thread; the stored ret does not affect which callback runs.
 */
package com.talmeria.smart.terminal.sdk.api;

import android.os.Handler;
import android.witsi.arq.ArqMisc;

public class GotoCmdModeTask implements Runnable {

    WtCallback.WtGotoCmdModeCallback mListener;
    Handler mHandler;
    ArqMisc arqMisc;
    int ret;

    public GotoCmdModeTask(WtCallback.WtGotoCmdModeCallback listener, Handler handler,
                              ArqMisc arqMisc) {

        this.mListener = listener;
        this.mHandler = handler;
        this.arqMisc = arqMisc;
    }

    public void run () {
        synchronized (GotoCmdModeTask.class) {
             ret = arqMisc.enterCmdMode();
            mHandler.post(new Runnable() {
                @Override
                public void run() {

                        mListener.onExit();
                }
            });
        }
    }

}
