/*
 * Groups the listener interfaces, result enums and the PIN parameter holder used by the SDK tasks.
 * EmvInitTask, GetDevInfoTask, GotoCmdModeTask, LoadKeyTask and MacTask call their listeners from
 * a Runnable posted to a Handler. Those callbacks therefore run on the Handler's thread, not on
 * the thread that ran the task.
 */
package com.talmeria.smart.terminal.sdk.api;

import android.graphics.Bitmap;

public class WtCallback
{

    /**
     * 恢复出厂回调
     */
    public interface WtFactoryInit {
        public void onSucc();
        /**
         * errcode carries the numeric error value that goes with the failure.
         */
        public void onErr(int errcode);
    }

    /**
     * 获取设备信息 回调
     */
    public interface WtGetDevInfoCallback {
        /**
         * GetDevInfoTask passes values in the order driveVer, softwareVer, sn, so the second
         * argument is the string read by getRdpVer.
         */
        public void onGetDevInfo(String driveVer, String SoftwareVer, String sn);
        public void onGetDevInfoErr();
    }

    /**
     * 退出回调
     */
    public interface WtGotoCmdModeCallback {
        public void onExit();
    }

    /**
     * 获取mac 加密结果 回调
     */
    public interface WtMacCallback {
        /**
         * serrcode is the raw return of the MAC call; mac is filled only when status is WT_SUCC,
         * but the buffer is passed in both cases.
         */
        public void onGetMacResult(WtResult status, int serrcode, byte[] mac);
    }

    /**
     * 获取加载key 结果 回调
     */
    public interface WtLoadKeyCallback {
        /**
         * wtype is null for main-key loads; for work-key loads it names the last slot processed,
         * which is the failing slot when status is WT_FAIL.
         */
        public void onGetLoadKeyState(WtKeyType type, WtWorkKeyType wtype, WtResult status, int ret);
    }

    /**
     * 获取密钥类型
     */
    public enum WtKeyType {
        TYPE_MAIN_KEY, //主密钥
        TYPE_WORK_KEY //工作密钥
    }

    /**
     * 获取密钥类型
     */
    public enum WtWorkKeyType {
        TYPE_PIN_KEY, //PIN密钥
        /**
         * LoadKeyTask imports the track key into slot 3 and the MAC key into slot 2, so the order
         * of these constants does not match the slot numbers and their ordinals must not be used
         * as slots.
         */
        TYPE_TRACK_KEY, //数据密钥
        TYPE_MAC_KEY //MAC密钥
    }

    /**
     * 操作结果
     */
    public enum WtResult {
        WT_SUCC, //成功
        WT_FAIL, //失败
    }

    /**
     * EMV pin步骤 服务函数 参数 集合
     */
    public static class EmvPinParam {
        /**
         * The fields are protected and have no getters, so only this package or a subclass can
         * read them once a listener returns the object.
         */
        protected int      algId;
        protected int      limitNum;
        protected int      timeout;

        public EmvPinParam() {
        }

        public EmvPinParam(int algId, int limitNum, int timeout) {
            this.algId = algId;
            this.limitNum = limitNum;
            this.timeout = timeout;
        }
    }

    /**
     * 刷卡检查 回调
     */
    public interface WtCardCheckCallback {

        public  void  onTrackExistence(String track1, String track2, String track3, String[] apduData, boolean b);

        public  void  onIccExistence();

        public void  onRfExistence();

        public void onCardCheckErr(WtCardCheckErrResult result, int serrcode);
    }

    public enum WtCardCheckErrResult {
        ERR_TIME_OUT, //超时
        ERR_GET_MAG_DATA_FAIL, //获取事务数据失败
        ERR_MAG_DATA_ENCRYPT_FAIL, //获取磁条卡数据加密失败
        ERR_IO, //IO错误
        ERR_ESC, // ESC 退出
    }

    /**
     * EMV执行结果 回调
     */
    public interface WtEmvExecCallback {
        public static enum TRANS_RESULT {
            EMV_TRANS_ACCEPT, //接受
            EMV_TRANS_DENIAL, //拒绝
            EMV_TRANS_TERMINATE, //交易终止
            EMV_TRANS_QPBOC_ACCEPT, //快速接受(qPboc)
            EMV_TRANS_QPBOC_DENIAL, //快速拒绝(qPboc)
            EMV_TRANS_QPBOC_ONLINE, //快速联机(qPboc)
            EMV_TRANS_FALLBACK, //降级（等效接触式）
        }

        public void onEmvGetPan(String pan);
        /**
         * The listener returns the PIN parameters, meaning the implementer supplies the algorithm,
         * limit and timeout for the PIN step.
         */
        public EmvPinParam onEmvPinStart(String pan, int bypassFlag, String panNum);
        public void onEmvPinKey(int key);
        public void onEmvPinComplete(WtEmvPinCompleteState state, byte[] pinblock);
        public void onEmvRequestOnline(String cardNum, String appExpireDate, String cardExpireDate,
                                       byte[] pin, byte[] extraData, byte[] icData);
        public void onIccComplete(TRANS_RESULT ret, byte[] tag, byte[] tagLen, boolean b, int cardType);

        public void onError(WtEmvExecErrResult result, int serrcode);
    }

    public enum WtEmvPinCompleteState {
        STATE_PIN_SUCC, //成功
        STATE_PIN_QUIT, //退出
        STATE_PIN_BYPASS, //bypass
        STATE_PIN_TIMEOUT, //超时
        STATE_PIN_FAIL //失败
    }

    public enum WtEmvExecErrResult {
        ERR_GET_DATA_FAIL, //获取事务数据失败
        ERR_TRACK_DATA_ENCRYPT_ERR, //磁条卡数据加密失败
        ERR_EXEC_FAIL, //EMV事务执行失败
    }

    public interface WtPinCallback {
        public void onGetPinResult(WtResult status, int serrcode, byte[] pinBlock);
    }

    public interface WtGetVkLayoutCallback {
        public void onGetBitMap(Bitmap bitmap[]);
        public void onErr();
    }

    /**
     * EMV初始化状态回调
     */
    public enum EmvInitState {
        /**
         * EmvInitTask maps -1 to the IO error and -2 to the library error. A failed parameter load
         * gives EMVFILE_LOAD_ERR, while a failed retry or an unknown code gives EMVINIT_OTHER_ERR.
         */
        EMVINIT_SUCC, //成功
        EMVINIT_IO_ERR, //遇到IO错误
        EMVLIB_LOAD_ERR, //库加载错误
        EMVFILE_LOAD_ERR, //文件加载错误
        EMVINIT_OTHER_ERR, //初始化遇到其他机器错误
    }

    public interface WtEmvInitCallback {
        public void onGetEmvInitState(EmvInitState state);
    }

    public enum WtEmvParamUpdateErrResult {
        EMV_LIB_LOAD_FAIL, //EMV库加载失败
        EMV_FILE_OPER_FAIL, //EMV文件操作失败
        EMV_PARAM_PARSE_FAIL, //EMV参数解析失败
        EMV_MUST_ELEM_MISS, //EMV关键要素丢失(capk,terminal, aid)
    }

    public interface WtEmvParamUpdate {
        public void onSucc();
        public void onErr(WtEmvParamUpdateErrResult result, int code);
    }
}
