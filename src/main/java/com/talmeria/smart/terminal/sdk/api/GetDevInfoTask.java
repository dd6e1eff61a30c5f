/*
 * Reads firmware and system information plus the serial number from ArqMisc and reports them to
 * the listener on the Handler's thread. The run first sets the device date to the current time,
 * then makes three reads into one shared buffer. The first negative return ends the chain and
 * posts onGetDevInfoErr instead of onGetDevInfo. The class lock stops two runs from overlapping.
 */
package com.talmeria.smart.terminal.sdk.api;

import android.os.Handler;
import android.witsi.arq.ArqMisc;

public class GetDevInfoTask implements Runnable {

    WtCallback.WtGetDevInfoCallback mListener;
    Handler mHandler;
    ArqMisc arqMisc;
    String driveVer;
    String softwareVer;
    String sn;

    public GetDevInfoTask(WtCallback.WtGetDevInfoCallback listener, Handler handler,
                              ArqMisc arqMisc) {

        this.mListener = listener;
        this.mHandler = handler;
        this.arqMisc = arqMisc;
    }

    public void run () {
        synchronized (GetDevInfoTask.class) {
            // The 64-byte buffer is reused for every read; each String takes only the first ret
            // bytes, so leftovers from an earlier, longer read are ignored.
            byte[] buf = new byte[64];
            int ret;

            ret = arqMisc.setDate(utils.getCurrTime());
            if (ret >= 0) {
                ret = arqMisc.getRdpVer(buf);
                if (ret >= 0) {
                    softwareVer = new String(buf, 0, ret);
                    // Selector 1 is stored as driveVer and selector 2 as sn.
                    ret = arqMisc.getSystemInfo(1, buf);
                    if (ret >= 0) {
                        driveVer = new String(buf, 0, ret);
                        ret = arqMisc.getSystemInfo(2, buf);
                        if (ret >= 0) {
                            sn = new String(buf, 0, ret);
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mListener.onGetDevInfo(driveVer, softwareVer, sn);
                                }
                            });
                            // Returning here keeps the error post below from also firing after a
                            // success.
                            return;
                        }
                    }
                }
            }
            mHandler.post(new Runnable() {
                public void run() {
                    mListener.onGetDevInfoErr();
                }
            });
        }


    }

}
