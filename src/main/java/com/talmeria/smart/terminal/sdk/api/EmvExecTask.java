/*
 * Drives an EMV card transaction through the ArqEmvLib kernel and reports each stage to a
 * WtEmvExecCallback. startEmv builds an EmvParam and starts the kernel. The kernel's callbacks
 * arrive on mEmvListener, which copies each one into a Bundle and posts it to a main-looper
 * Handler, where dialogs are shown, PIN entry is run or a final return is handled by
 * EmvReturnDeal. EmvReturnDeal reads and encrypts the card data once per transaction through
 * IccDataReturn, then calls onEmvGetPan, onEmvRequestOnline or onIccComplete. The caller moves the
 * flow on with continueEmv after the PAN and with emvComplete after going online, and both reuse
 * the same mEmvParam.
 */
package com.talmeria.smart.terminal.sdk.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.witsi.arq.ArqEmvLib;
import android.witsi.arq.ArqEncryption;
import android.witsi.arq.ArqMessage;
import android.witsi.arq.ArqReceiverListener;
import android.witsi.arq.CandidateList;
import android.witsi.arq.CertConfirmContent;
import android.witsi.arq.DialogContent;
import android.witsi.arq.EmvParam;
import android.witsi.arq.EmvReturn;
import android.witsi.arq.IssRefContent;
import android.witsi.arq.PinInputContent;
import android.witsi.arq.onPinListener;
import android.witsi.arq.onPinProcessListener;

import com.talmeria.smart.terminal.sdk.emvDialog.EmvAcctypeSel;
import com.talmeria.smart.terminal.sdk.emvDialog.EmvAffirmDialog;
import com.talmeria.smart.terminal.sdk.emvDialog.EmvCandidateSel;
import com.talmeria.smart.terminal.sdk.emvDialog.EmvCertConfirm;
import com.talmeria.smart.terminal.sdk.emvDialog.EmvIssRef;
import com.talmeria.smart.terminal.sdk.emvDialog.EmvNotification;

public class EmvExecTask {


    /**
     * Tag for this class's log lines.
     */
    private String TAG = "EmvExecTask";
    /**
     * Only gates the two debug logs in IccDataReturn; the result log in EmvReturnDeal is written
     * regardless.
     */
    private boolean D = true; //打开log开关

    //kernel message
    private static final int MESS_NOTIFICATION = 1;
    /**
     * The MESS_ values are the Message.what codes that mEmvListener posts and the Handler switches
     * on.
     */
    private static final int MESS_AFFIRM = 2;
    private static final int MESS_AcctypeSel = 3;
    private static final int MESS_IssRef = 4;
    private static final int MESS_CandidateSel = 5;
    private static final int MESS_CertConfirm = 6;
    private static final int MESS_PIN_INPUT = 7;
    private static final int MESS_RETURN = 8;

    /**
     * Result codes compared against EmvReturn.getTransRet() in EmvReturnDeal; a negative code
     * skips the card-data read there.
     */
    public static final int EMV_TRANS_FALLBACK = -14; //降级
    public static final int EMV_TRANS_TERMINATE = -1; //交易终止
    public static final int EMV_TRANS_ACCEPT = 1; //接受
    public static final int EMV_TRANS_DENIAL = 2; //拒绝
    public static final int EMV_TRANS_GOONLINE = 3; //联机
    public static final int EMV_TRANS_QPBOC_ACCEPT = 13;
    public static final int EMV_TRANS_QPBOC_DENIAL = 14;
    public static final int EMV_TRANS_QPBOC_GOONLINE = 15;
    public static final int EMV_TRANS_RF_ACTIVECARD = 18;


    /**
     * Parameters of the current transaction; rebuilt by each startEmv and reused by continueEmv,
     * emvComplete and the contactless restart.
     */
    private EmvParam mEmvParam;
    private ArqEmvLib mArqEmvLib;
    private WtPinLib mWtPinLib;
    /**
     * Replaced on every startEmv, continueEmv and emvComplete, so every later kernel event reports
     * to the most recent caller.
     */
    private WtCallback.WtEmvExecCallback mListener;
    private Context mContext;
    private Handler mHandler;
    /**
     * Filled by IccDataReturn; pan and track2 keep the last successful read until the next
     * transaction reads new card data.
     */
    public IccInfo mIccInfo;    //ic卡数据结果
    /**
     * 磁道加密接口
     **/
    private ArqEncryption arqEncryption;
    /**
     * Chosen by which startEmv overload ran; IccDataReturn uses it to pick the track-encryption
     * call.
     */
    private int apiMode = 0;  //接口模式，0-常规接口，1-通讯版本接口
    private int algType = 0;  //加密类型
    private String random; //random
    /**
     * Set when a start or completion is sent to the kernel and cleared when its return reaches the
     * Handler; while set, both startEmv overloads and emvComplete return without doing anything.
     */
    private boolean mIsEmvProcessing;//流程进行中标志
    /**
     * True from the PIN-input message until the PIN library reports data or an error; emvPinOper
     * only acts while it is set.
     */
    private boolean isEmvPinProcess = false;


    /**
     * Builds the kernel with mEmvListener as its receiver and a Handler on the context's main
     * looper, so every dialog and callback below runs on the main thread.
     */
    public EmvExecTask(Context context, ArqEncryption arqEncryption) {

        mContext = context;
        mEmvParam = new EmvParam();
        this.arqEncryption = arqEncryption;
        mArqEmvLib = new ArqEmvLib(mContext, mEmvListener);
        mIccInfo = new IccInfo();
        mWtPinLib = new WtPinLib(mContext);


        // Runs on the main looper; each case reads the value that mEmvListener put under "object",
        // except the return case, which uses the key "EmvReturn".
        mHandler = new Handler(mContext.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {

                Bundle b = msg.getData();

                switch (msg.what) {
                    case MESS_NOTIFICATION://提示框
                        new EmvNotification(mContext, b.<DialogContent>getParcelable("object"));
                        break;
                    case MESS_AFFIRM://确认框
                        new EmvAffirmDialog(mContext, b.<DialogContent>getParcelable("object"));
                        break;
                    case MESS_AcctypeSel://Acctype选择
                        new EmvAcctypeSel(mContext, b.getInt("object"));
                        break;
                    case MESS_IssRef://IssRef时执行
                        new EmvIssRef(mContext, b.<IssRefContent>getParcelable("object"));
                        break;
                    case MESS_CandidateSel://候选列表
                        new EmvCandidateSel(mContext, b.<CandidateList>getParcelable("object"));
                        break;
                    case MESS_CertConfirm://证书确认
                        new EmvCertConfirm(mContext, b.<CertConfirmContent>getParcelable("object"));

                        break;
                    case MESS_PIN_INPUT: //pin输入
                        // Set before the listener is asked for parameters so that emvPinOper can
                        // end the entry as soon as it starts.
                        isEmvPinProcess = true;
                        final PinInputContent pininputcontent = b.<PinInputContent>getParcelable("object");
                        // The PAN passed here is whatever IccDataReturn last stored, which can be
                        // null if no card data has been read yet.
                        WtCallback.EmvPinParam param = mListener.onEmvPinStart(mIccInfo.pan,
                                pininputcontent.getType(), pininputcontent.getTypeString(pininputcontent.getType()));
                        if (param == null) {
                            // 上层未给参数时使用默认值
                            param = new WtCallback.EmvPinParam();
                            param.algId = 1;
                            param.limitNum = 12;
                            param.timeout = 60;
                        }

                        // The three callbacks end the PIN step: data clears the flag and reports
                        // success, an error clears it and reports the mapped state, and a key
                        // press only forwards the key value.
                        mWtPinLib.emvPinProcessExe(param.algId,
                                param.limitNum, param.timeout, new onPinProcessListener() {
                                    @Override
                                    public void onGetPinData(byte[] bytes) {
                                        isEmvPinProcess = false;
                                        mListener.onEmvPinComplete(WtCallback.WtEmvPinCompleteState.STATE_PIN_SUCC, bytes);
                                    }

                                    @Override
                                    public void onError(onPinListener.ERR_STATE error, String reason) {
                                        isEmvPinProcess = false;
                                        // An error state not listed below leaves statetmp null,
                                        // and null is what the listener then receives.
                                        WtCallback.WtEmvPinCompleteState statetmp = null;
                                        if (error == onPinListener.ERR_STATE.STATE_PIN_BYPASS) {
                                            statetmp = WtCallback.WtEmvPinCompleteState.STATE_PIN_BYPASS;
                                        } else if (error == onPinListener.ERR_STATE.STATE_PIN_FAIL) {
                                            statetmp = WtCallback.WtEmvPinCompleteState.STATE_PIN_FAIL;
                                        } else if (error == onPinListener.ERR_STATE.STATE_PIN_QUIT) {
                                            statetmp = WtCallback.WtEmvPinCompleteState.STATE_PIN_QUIT;
                                        } else if (error == onPinListener.ERR_STATE.STATE_PIN_TIMEOUT) {
                                            statetmp = WtCallback.WtEmvPinCompleteState.STATE_PIN_TIMEOUT;
                                        }
                                        mListener.onEmvPinComplete(statetmp, null);

                                    }

                                    @Override
                                    public void onPinInputReturn(int keyvalue) {
                                        mListener.onEmvPinKey(keyvalue);
                                    }
                                });

                        break;
                    case MESS_RETURN:
                        // Cleared before EmvReturnDeal so that a restart inside it can set the
                        // flag again and so that the caller may call emvComplete from its
                        // callback.
                        mIsEmvProcessing = false;
                        EmvReturn mEmvRet = b.<EmvReturn>getParcelable("EmvReturn");
                        EmvReturnDeal(mEmvRet);
                        break;

                }


            }

        };


    }

    /**
     * Sent with TRAN_OTHER whatever the outcome; startEmv calls this first to clear any earlier
     * kernel session, and EmvReturnDeal calls it after a final result.
     */
    public void stopEmv(EmvParam.TransMode transmode) {

        mArqEmvLib.stopEmv(transmode, ArqEmvLib.TransRes.TRAN_OTHER);

    }

    /**
     * 取消交易
     */
    public void abort() {

        // Passes the abort straight to the kernel; the flags here change only when a return
        // message arrives afterwards.
        mArqEmvLib.abortEmv();
    }

    /**
     * 是否在输入pin
     *
     * @return boolean true处于pin输入,false pin未输入
     */
    protected boolean isEmvPinProcess() {

        // Reports the flag kept by the PIN-input case of the Handler.
        return isEmvPinProcess;
    }


    /**
     * 加密指定密钥类型加密
     *
     * @param algType  加密类型
     * @param cash 交易金额
     * @param cardtype 寻卡方式
     * @param trantype 交易类型
     * @param forceOnline  是否强制联机
     * @param onlyPboc     只走PBOC流程标志
     * @param listener     返回结果
     */
    public void startEmv(int algType, double cash, EmvParam.TransMode cardtype,
                         EmvParam.TransType trantype, boolean forceOnline,
                         boolean onlyPboc, WtCallback.WtEmvExecCallback listener) {

        // A call made while a transaction is running is dropped silently, with no callback to the
        // listener.
        if (mIsEmvProcessing == true) {
           return;
        }
        // Reset so that the first kernel return of this transaction reads fresh card data in
        // IccDataReturn.
        iccDataRead = false;
        apiMode = 0;
        mListener = listener;
        mIsEmvProcessing = true;

        // Stops any earlier kernel session for this card mode before the new parameters are sent.
        stopEmv(cardtype);

        // A new EmvParam clears values left over from the last transaction, such as the auth code
        // and field 55; the kernel then runs only as far as offline authentication.
        mEmvParam = new EmvParam();
        mEmvParam.setTransMode(cardtype); //参数
        mEmvParam.setCash(cash); //输入金额
        mEmvParam.setTransReqAmt(EmvParam.TransReqAmt.EMV_TRANS_REQAMT_BFTRANS); // 请求交易金额信息
        mEmvParam.setTransType(trantype); // 交易类型
        mEmvParam.setTransEmvSeq(EmvParam.TransEmvSeq.EMV_PROC_TO_OFFLINEAUTH ); // 处理到脱机授权
        mEmvParam.setForceOnline(forceOnline);//是否强制联机
        mEmvParam.setAccounSel(false);
        // When onlyPboc is false the RF transaction id keeps whatever default a new EmvParam has.
        if (onlyPboc) {
            mEmvParam.setRfTransId(EmvParam.RfTransId.ONLY_PBOC);
        }
        mArqEmvLib.startEmv(mEmvParam);
        // Read only by IccDataReturn when a return is processed; an algType below zero leaves
        // track 2 unencrypted.
        this.algType = algType;
    }

    /**
     * 通讯版本加密
     *
     * @param algType  加密类型
     * @param random   密钥种子
     * @param cash 交易金额
     * @param cardtype 寻卡方式
     * @param trantype 交易类型
     * @param forceOnline  是否强制联机
     * @param onlyPboc     只走PBOC流程标志
     * @param listener     返回结果
     */
    public void startEmv(int algType, String random, double cash,
                         EmvParam.TransMode cardtype, EmvParam.TransType trantype, boolean forceOnline,
                         boolean onlyPboc, WtCallback.WtEmvExecCallback listener) {

        // Same steps as the other overload, except that apiMode 1 sends track 2 through
        // commTrackEncrypt with random as the key seed.
        if (mIsEmvProcessing == true) {
            return;
        }
        iccDataRead = false;
        apiMode = 1;
        mListener = listener;
        mIsEmvProcessing = true;

        // Same call as stopEmv(cardtype).
        mArqEmvLib.stopEmv(cardtype, ArqEmvLib.TransRes.TRAN_OTHER);

        mEmvParam = new EmvParam();
        mEmvParam.setTransMode(cardtype); //参数
        mEmvParam.setCash(cash); //输入金额
        mEmvParam.setTransReqAmt(EmvParam.TransReqAmt.EMV_TRANS_REQAMT_BFTRANS); // 请求交易金额信息
        mEmvParam.setTransType(trantype); // 交易类型
        mEmvParam.setTransEmvSeq(EmvParam.TransEmvSeq.EMV_PROC_TO_OFFLINEAUTH); // 处理到脱机授权
        mEmvParam.setForceOnline(forceOnline);//是否强制联机
        mEmvParam.setAccounSel(false);

        if (onlyPboc) {
            mEmvParam.setRfTransId(EmvParam.RfTransId.ONLY_PBOC);
        }
        mArqEmvLib.startEmv(mEmvParam);
        this.algType = algType;
        // Kept as a hex string and turned into seed bytes only when track 2 is encrypted.
        this.random = random;

    }

    /**
     * 继续交易
     *
     * @param listener //返回结果
     */
    public void continueEmv(WtCallback.WtEmvExecCallback listener) {

        // Neither checks nor sets mIsEmvProcessing; it resumes the kernel with the parameters left
        // by startEmv.
        mListener = listener;
        // Reports ERR_EXEC_FAIL with -1 and sends nothing to the kernel.
        if (mEmvParam == null) {
            mListener.onError(WtCallback.WtEmvExecErrResult.ERR_EXEC_FAIL, -1);
            return;
        }
        // Switching the sequence to CONTINUE on the same EmvParam keeps every other setting of the
        // transaction.
        mEmvParam.setTransEmvSeq(EmvParam.TransEmvSeq.EMV_PROC_CONTINUE); // 继续处理

        mArqEmvLib.startEmv(mEmvParam);

    }

    /**
     * 流程完成
     *
     * @param authRespCodeStr 后台返回码
     * @param field55    55域
     * @param listener  返回结果
     */
    public void emvComplete(String authRespCodeStr , byte[] field55,
                            WtCallback.WtEmvExecCallback listener) {


        // Dropped silently if the earlier stage has not yet returned, so call it only after
        // onEmvRequestOnline.
        if (mIsEmvProcessing == true) {
           return;
        }
        // A null string stays null, and the check below then gives an online failure.
        byte[] authRespCode =  authRespCodeStr==null?null:authRespCodeStr.getBytes();
        mListener = listener;
        mIsEmvProcessing = true;

        EmvParam.TransOnlineResult onlineresult = null;
        // Example: "00" gives 1 and ONLINESUCC_ACCEPT, "01" gives 2 and ISSREF, "05" or "51" give
        // DENIAL, and "12", "0" or null give ONLINEFAIL.
        if (authRespCode == null || authRespCode.length < 2) {
            onlineresult = EmvParam.TransOnlineResult.EMV_TRANS_ONLINEFAIL;
        } else {
            // Only the first two bytes are checked; longer strings with a matching prefix are
            // accepted.
            int iResult = validateAuthRep(authRespCode);

            if (iResult < 0) {
                onlineresult = EmvParam.TransOnlineResult.EMV_TRANS_ONLINEFAIL; //联机失败
            } else if (iResult == 1) {
                onlineresult = EmvParam.TransOnlineResult.EMV_TRANS_ONLINESUCC_ACCEPT;
            } else if (iResult == 2) {
                onlineresult = EmvParam.TransOnlineResult.EMV_TRANS_ONLINESUCC_ISSREF;
            } else {
                onlineresult = EmvParam.TransOnlineResult.EMV_TRANS_ONLINESUCC_DENIAL;
            }
        }
        // The auth code is stored even when it is null or too short.
        mEmvParam.setAuthRespCode(authRespCode, 0); //返回码
        mEmvParam.setTransOnlineResult(onlineresult); //联机结果
        // Without field55 the EmvParam keeps any field 55 value it already holds.
        if(field55!=null) {
            mEmvParam.setRecvField55(field55, 0,  field55.length);
        }
        mArqEmvLib.startEmv(mEmvParam);

    }

    /**
     * 结束pin输入
     */
    public void emvPinOper(ArqEmvLib.ConfirmRes action) {

        // A call made while no PIN is being entered has no effect.
        if (isEmvPinProcess == true) {
            mWtPinLib.emvPinProcessEnd(action);
        }
    }

    /**
     * Returns 1 for "00", 2 for "01", 3 for "05", 4 for "51" and -1 for anything else, comparing
     * the ASCII digit bytes; emvComplete treats 3 and 4 alike as a denial.
     */
    private int validateAuthRep(byte[] res) {

        // The caller has already checked that res has at least two bytes.
        if (res[0] == 0x30 && res[1] == 0x30) {
            return 1;
        }
        if (res[0] == 0x30 && res[1] == 0x31) {
            return 2;
        } else if (res[0] == 0x30 && res[1] == 0x35) {
            return 3;
        } else if (res[0] == 0x35 && res[1] == 0x31) {
            return 4;
        }
        return -1;
    }

    /**
     * A new array is built on every call; its length tells getEmvData how many tags to read.
     */
    private int[] packetTag() {
        int[] tagname = {
                0x9f26,// ARQC
                0x9f27,// 密文信息数据
                0x9f10,// 发卡行应用数据
                0x9f37,// 随机数
                0x9f36,// ATC
                0x95,// TVR
                0x9a,// 交易日期
                0x9c,// 交易类型
                0x9f02,// 授权金额
                0x5f2a,// 交易货币代码
                0x82,// AIP
                0x9f1a,// 终端国家代码
                0x9f03,// 其他金额
                0x9f33,// 终端性能
                0x9f34,// CVM 结果
                0x9f35,// 终端类型
                0x9f1e,//IFD序列号
                0x84,//DFName
                0x9f09,// 应用版本号
                0x9f41 // 交易序列计数器
        };

        return tagname;

    }

    /**
     * Set only after track 2 has been read and encrypted, so a failed read is tried again on the
     * next return of the same transaction.
     */
    boolean iccDataRead = false;

    private boolean IccDataReturn(EmvReturn emvReturn) {
        // Shared output buffer for each single-tag read below; every read overwrites it.
        byte[] icctage36 = new byte[36];

        // The PIN block comes with a later return than the card data, so it is taken from each one.
        mIccInfo.pin = emvReturn.isPinExist() ? emvReturn.getPin() : null;
        // Later returns in the same transaction, such as after continueEmv or emvComplete, reuse
        // the card data already in mIccInfo.
        if (iccDataRead == true) {
            return true;
        }

        /**
         * 0x57 二磁道
         */
        int mRet = 0;
        int[] track2tag = {0x57};

        // A result of zero or below reports ERR_GET_DATA_FAIL with 0 and leaves iccDataRead false,
        // and EmvReturnDeal then reports nothing else for this return.
        mRet = mArqEmvLib.getEmvData(1, track2tag, icctage36, 1000);
        if (mRet <= 0) {
            mListener.onError(WtCallback.WtEmvExecErrResult.ERR_GET_DATA_FAIL, 0);
            return false;
        }

        //去掉长度域
        byte[] track2tmpBuff = new byte[mRet - 2];
        System.arraycopy(icctage36, 2, track2tmpBuff, 0, track2tmpBuff.length);
        // Removing every 'F' drops the padding, so the PAN and expiry can be found around the 'D'
        // separator.
        String track2 = utils.hexByte2HexStr(icctage36, 2, mRet - 2).replaceAll("F", "");

        /**
         * 有效期
         */
        String expiryDate = GetExpiryDate(track2);

        /**
         * cardno:
         */
        String cardNo = GetIcCardNo(track2);

        /**
         * 5f24:
         */
        int[] expirytag = {0x5f24};
        // If 5f24 cannot be read, appExpireDate is stored as null and the transaction goes on.
        mRet = mArqEmvLib.getEmvData(1, expirytag, icctage36, 1000);
        String strappExpiryDate = null;
        if (mRet > 0) {
            if (D) {
                Log.d(TAG, "appExpiryDate =" + utils.hexByte2HexStr(icctage36, 0, mRet));
            }
            // Hex of the bytes after the first three the kernel returns, which come ahead of the
            // value.
            strappExpiryDate = utils.hexByte2HexStr(icctage36, 3, mRet - 3);
        }

        /**
         * 5f34:
         */
        int[] cardSntag = {0x5f34};
        mRet = mArqEmvLib.getEmvData(1, cardSntag, icctage36, 1000);
        String cardSn = null;
        if (mRet > 0) {
            if (D) {
                Log.d(TAG, "cardSer =" + utils.hexByte2HexStr(icctage36, 0, mRet));
            }
            // Prefixes "0" to the hex of the single byte after the first three; null when 5f34
            // cannot be read.
            cardSn = "0" + utils.hexByte2HexStr(icctage36, 3, 1);
        }

        //二磁行进行加密
        byte[] track = new byte[128]; //初始数组
        // The raw track fills the start of a 128-byte buffer that the encryption calls then write
        // their output into.
        System.arraycopy(track2tmpBuff, 0, track, 0, track2tmpBuff.length);
        int retresult = track2tmpBuff.length; //加密后的长度

        // With any apiMode other than 0 or 1, retresult stays the raw length and the unencrypted
        // bytes are stored.
        if (apiMode == 0) {

            // 二磁道加密
            byte[] tempTrack = track2tmpBuff;
            // 算法32先去掉F再加密
            if (algType == 32) {
                // For algorithm 32 the input becomes the hex text without 'F' as ASCII bytes, not
                // the raw track bytes.
                tempTrack = (utils.hexByte2HexStr(track2tmpBuff)
                        .replace("F", "").replace("f", "")).getBytes();

            }

            // 加密类型 -1就是不加密
            if (algType >= 0) {
                // The return value is the output length, and a negative value is an error code.
                retresult = arqEncryption.trackEncrypt(algType, tempTrack,
                        tempTrack.length, null, 0, track);
            } else {
                // The unencrypted bytes replace the buffer, so the length matches them.
                retresult = tempTrack.length;
                track = tempTrack;
            }


        } else if (apiMode == 1) {
            // A null random gives a seed length of 0.
            byte[] keyseedbyte = utils.hexStr2HexByte(random);
            int keyseedLen = keyseedbyte == null ? 0 : keyseedbyte.length;
            String temptrack2 = utils.hexByte2HexStr(track2tmpBuff).replace("F", "");
            retresult = arqEncryption.commTrackEncrypt(algType, temptrack2, null,
                    keyseedbyte, keyseedLen, track);

        }

        // The error code is passed to the listener, and mIccInfo keeps its earlier values.
        if (retresult < 0) {
            mListener.onError(WtCallback.WtEmvExecErrResult.ERR_TRACK_DATA_ENCRYPT_ERR, retresult);
            return false;
        }

        // Stored only after every step above has succeeded.
        mIccInfo.pan = cardNo;
        mIccInfo.cardSn = cardSn;
        mIccInfo.appExpireDate = strappExpiryDate;
        mIccInfo.cardExpireDate = expiryDate;
        mIccInfo.track2 = utils.subBytes(track, 0, retresult);
        // Marks the card data complete for this transaction.
        iccDataRead = true;
        return true;

    }

    /**
     * 得到卡号
     *
     * @param trk2 二磁道数据
     * @return 卡号
     */
    private String GetIcCardNo(String trk2) {
        // Example: "6212345678901234D25121011234" gives "6212345678901234"; with no 'D', indexOf
        // returns -1 and substring throws.
        int index = trk2.indexOf("D");
        return trk2.substring(0, index);
    }

    /**
     * 从二磁道得到有效期
     *
     * @param trk2 二磁道数据
     * @return 有效期
     */

    private String GetExpiryDate(String trk2) {
        // The four characters after 'D'; for the example above, "2512".
        int index = trk2.indexOf("D");
        return trk2.substring(index + 1, index + 5);

    }

    /**
     * Called on the main thread for each kernel return; stops the kernel only after a final
     * result, not after the PAN stage or the online request, since the kernel must still be
     * resumed.
     */
    private void EmvReturnDeal(EmvReturn emvReturn) {

        // Buffer for the tag list read from packetTag(); its filled length comes from getEmvData.
        byte[] data = new byte[512];
        Log.i(TAG, "emvReturn.getTransRet() = " + emvReturn.getTransRet());
        // Card activation on the contactless path restarts the kernel with the same parameters and
        // reports nothing; the transaction is in progress again.
        if (emvReturn.getTransRet() == EMV_TRANS_RF_ACTIVECARD) {
            mIsEmvProcessing = true;
            mArqEmvLib.startEmv(mEmvParam);
            return;
        }
        // Returns of zero or above, the PAN stage included, need card data; if the read fails, the
        // error already sent is the only report for this return.
        if (emvReturn.getTransRet() >= 0) {
            if (!IccDataReturn(emvReturn)) {
                return;
            }
        }

        // Return 0 means the kernel stopped after offline authentication; the caller goes on with
        // continueEmv.
        if (emvReturn.getTransRet() == 0) {
                mListener.onEmvGetPan(mIccInfo.pan);
               return;

        } else if (emvReturn.getTransRet() == EMV_TRANS_GOONLINE) { //联机只返回二磁道数据和55域数据上层处理
            // Online requests pass the tag data and the card data to the caller, who must then
            // call emvComplete.
            int resultlen = mArqEmvLib.getEmvData(packetTag().length, packetTag(),
                    data, 1000);
            mListener.onEmvRequestOnline(mIccInfo.pan, mIccInfo.appExpireDate, mIccInfo.cardExpireDate,
                    mIccInfo.pin, mIccInfo.track2, utils.subBytes(data, 0, resultlen));
            return;
        }

        //其他方式读取
        int resultlen = mArqEmvLib.getEmvData(packetTag().length, packetTag(), data, 1000);
        // Issuer script results are copied, but only ACCEPT and DENIAL pass them to the listener.
        byte[] scriptbyte = null;
        if (emvReturn.getIssSresLen() > 0) {
            scriptbyte = new byte[emvReturn.getIssSresLen()];
            System.arraycopy(emvReturn.getIssSresRes(), 0, scriptbyte, 0, scriptbyte.length);
        }

        // The qPBOC and offline results get tag data; FALLBACK and any other code, such as
        // TERMINATE, get null data and the raw code.
        if (emvReturn.getTransRet() == EMV_TRANS_QPBOC_GOONLINE) {

            mListener.onIccComplete(WtCallback.WtEmvExecCallback.TRANS_RESULT.EMV_TRANS_QPBOC_ONLINE,
                    utils.subBytes(data, 0, resultlen), null,
                    emvReturn.isSignatureReq(),emvReturn.getTransRet());

        } else if (emvReturn.getTransRet() == EMV_TRANS_FALLBACK) {

            mListener.onIccComplete(WtCallback.WtEmvExecCallback.TRANS_RESULT.EMV_TRANS_FALLBACK, null, null, emvReturn.isSignatureReq(),
                    emvReturn.getTransRet());

        } else if (emvReturn.getTransRet() == EMV_TRANS_ACCEPT) {

            mListener.onIccComplete(WtCallback.WtEmvExecCallback.TRANS_RESULT.EMV_TRANS_ACCEPT,
                    utils.subBytes(data, 0, resultlen), scriptbyte, emvReturn.isSignatureReq(),
                    emvReturn.getTransRet());

        } else if (emvReturn.getTransRet() == EMV_TRANS_DENIAL) {

            mListener.onIccComplete(WtCallback.WtEmvExecCallback.TRANS_RESULT.EMV_TRANS_DENIAL,
                    utils.subBytes(data, 0, resultlen), scriptbyte, emvReturn.isSignatureReq(),
                    emvReturn.getTransRet());
        } else if (emvReturn.getTransRet() == EMV_TRANS_QPBOC_ACCEPT) {

            mListener.onIccComplete(WtCallback.WtEmvExecCallback.TRANS_RESULT.EMV_TRANS_QPBOC_ACCEPT,
                    utils.subBytes(data, 0, resultlen), null, emvReturn.isSignatureReq(),
                    emvReturn.getTransRet());

        } else if (emvReturn.getTransRet() == EMV_TRANS_QPBOC_DENIAL) {
            mListener.onIccComplete(WtCallback.WtEmvExecCallback.TRANS_RESULT.EMV_TRANS_QPBOC_DENIAL,
                    utils.subBytes(data, 0, resultlen), null, emvReturn.isSignatureReq(),
                    emvReturn.getTransRet());

        } else {
            mListener.onIccComplete(WtCallback.WtEmvExecCallback.TRANS_RESULT.EMV_TRANS_TERMINATE, null, null,
                    emvReturn.isSignatureReq(), emvReturn.getTransRet());
        }

        // Ends the kernel session with the card mode of the current parameters.
        stopEmv(mEmvParam.getTransMode());

    }

    /**
     * AIDL receiver for kernel events; it posts every event it handles to mHandler so that dialogs
     * and callbacks run on the main looper.
     */
    private ArqReceiverListener.Stub mEmvListener = new ArqReceiverListener.Stub() {

        @Override
        public void actionPerformed(ArqMessage msg) {
            // New holders for each message, as the handler may still be reading the last ones.
            Bundle b = new Bundle();
            DialogContent dialogContent = new DialogContent();
            CandidateList candidate = new CandidateList();
            CertConfirmContent content = new CertConfirmContent();

            // Actions not listed here are ignored.
            if (msg.getAction().equals("emv.provider.prompt_dialog")) {

                msg.RecvPromptDialog(dialogContent);
                Message mess = mHandler.obtainMessage(MESS_NOTIFICATION);
                b.putParcelable("object", dialogContent);
                mess.setData(b);
                mHandler.sendMessage(mess);

            } else if (msg.getAction().equals("emv.provider.confirm_dialog")) {

                msg.RecvConfirmDialog(dialogContent);
                Message mess = mHandler.obtainMessage(MESS_AFFIRM);
                b.putParcelable("object", dialogContent);
                mess.setData(b);
                mHandler.sendMessage(mess);


            } else if (msg.getAction().equals("emv.provider.acctype_Sel_dialog")) {

                // Only the timeout is passed on; the Handler gives it to EmvAcctypeSel.
                int timeOut = msg.RecvAcctypeSel();
                Message mess = mHandler.obtainMessage(MESS_AcctypeSel);
                b.putInt("object", timeOut);
                mess.setData(b);
                mHandler.sendMessage(mess);

            } else if (msg.getAction().equals("emv.provider.issRef_dialog")) {

                IssRefContent issRefContent = new IssRefContent();
                msg.RecvIssrefDialog(issRefContent);
                Message mess = mHandler.obtainMessage(MESS_IssRef);
                b.putParcelable("object", issRefContent);
                mess.setData(b);
                mHandler.sendMessage(mess);

            } else if (msg.getAction().equals("emv.provider.candidate_Sel_dialog")) {

                msg.RecvCandidateSelDialog(candidate);
                Message mess = mHandler.obtainMessage(MESS_CandidateSel);
                b.putParcelable("object", candidate);
                mess.setData(b);
                mHandler.sendMessage(mess);

            } else if (msg.getAction().equals("emv.provider.cert_confirm_dialog")) {

                msg.RecvCertConfirmDialog(content);
                Message mess = mHandler.obtainMessage(MESS_CertConfirm);
                b.putParcelable("object", content);
                mess.setData(b);
                mHandler.sendMessage(mess);

            } else if (msg.getAction().equals("emv.provider.pin_input_notification")) {

                PinInputContent pinInputContent = new PinInputContent();
                msg.RecvPinInputNotification(pinInputContent);
                Message mess = mHandler.obtainMessage(MESS_PIN_INPUT);
                b.putParcelable("object", pinInputContent);
                mess.setData(b);
                mHandler.sendMessage(mess);

            } else if (msg.getAction().equals("emv.provider.amt_input_notification")) {
                // 金额输入通知不处理
            } else if (msg.getAction().equals("emv.provider.emv_return")) {

                // The return is filled with mArqEmvLib and handled later by EmvReturnDeal on the
                // main thread.
                EmvReturn emvReturn = new EmvReturn();
                msg.RecvEmvReturn(emvReturn, mArqEmvLib);
                Message mess = mHandler.obtainMessage(MESS_RETURN);
                b.putParcelable("EmvReturn", emvReturn);
                mess.setData(b);
                mHandler.sendMessage(mess);

            }

        }
    };
}
