/*
 * Runs EMV kernel initialization on the calling thread and hands the resulting EmvInitState to the
 * listener through the given Handler. emvInit turns the return code of arqEmvCommon.emvInit into a
 * state. For codes -3, -4 and -5 it first loads the matching parameter sets through emvConfigInit
 * and then calls emvInit a second time. The result is stored in mState and read back by the posted
 * Runnable.
 */
package com.talmeria.smart.terminal.sdk.api;

import android.os.Handler;
import android.witsi.arq.ArqEmvCommon;

public class EmvInitTask implements Runnable {

    WtCallback.WtEmvInitCallback mListener;
    Handler mHandler;

    int id;
    WtCallback.EmvInitState mState;

    ArqEmvCommon arqEmvCommon;
    EmvConfigInit emvConfigInit;

    public EmvInitTask(WtCallback.WtEmvInitCallback listener, int id, Handler handler, ArqEmvCommon arqEmvCommon,
                              EmvConfigInit emvConfigInit) {

        this.id = id;
        this.mListener = listener;
        this.mHandler = handler;
        this.arqEmvCommon = arqEmvCommon;
        this.emvConfigInit = emvConfigInit;
    }

    @Override
    public  void run() {
        // Locking on the class object rather than on the instance means two EmvInitTask runs
        // cannot overlap, even when they come from different instances.
        synchronized (EmvInitTask.class) {
            mState = emvInit();
            // mState is assigned before the post, so the Runnable on the Handler's thread reads
            // the finished state.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListener.onGetEmvInitState(mState);
                }
            });
        }
    }

    private WtCallback.EmvInitState emvInit() {
        // A return of 0 means success, -1 means an IO error and -2 means the library failed to
        // load; any code not listed in the switch becomes EMVINIT_OTHER_ERR.
        int ret = arqEmvCommon.emvInit(id);
        WtCallback.EmvInitState state;

        switch (ret) {
            case -1:
                state = WtCallback.EmvInitState.EMVINIT_IO_ERR;
                break;
            case -2:
                state = WtCallback.EmvInitState.EMVLIB_LOAD_ERR;
                break;
            // missing EMV parameters: load them and initialize again
            case -5:
            case -4:
            case -3:
                // Success needs both the parameters loaded and the second emvInit call to pass.
                if (emvConfigInit(ret)) {
                    state = arqEmvCommon.emvInit(id) == 0 ? WtCallback.EmvInitState.EMVINIT_SUCC
                            : WtCallback.EmvInitState.EMVINIT_OTHER_ERR;
                } else {
                    state = WtCallback.EmvInitState.EMVFILE_LOAD_ERR;
                }
                break;
            case 0:
                state = WtCallback.EmvInitState.EMVINIT_SUCC;
                break;
            default:
                state = WtCallback.EmvInitState.EMVINIT_OTHER_ERR;
                break;
        }
        return state;
    }

    /**
     * Picks the sets to load from the first return code: -3 loads only the CAPK, -4 loads config
     * and AID, and any other value (here -5) loads all three. It stops at the first negative
     * result; for example, with ret -4, if setEmvAid returns -1 it returns false and the state
     * becomes EMVFILE_LOAD_ERR.
     */
    private boolean emvConfigInit(int ret)
    {
        if( ret == -3)// set capk
        {
            if(emvConfigInit.setEmvCapk() < 0){
                return false;
            }
        }
        else if( ret == -4 ) {
            // set config + aid
            if( emvConfigInit.setEmvConfig() < 0) {
                return false;
            }
            if (emvConfigInit.setEmvAid() < 0) {
                return false;
            }
        }
        else
        {
            // set capk+config+aid
            if( emvConfigInit.setEmvCapk() < 0) {
                return false;
            }
            if(emvConfigInit.setEmvConfig()< 0){
                return false;
            }
            if(emvConfigInit.setEmvAid()<0){
                return false;
            }
        }
        return true;
    }
}
