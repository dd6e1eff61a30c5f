/*
 * Acts as a single shared entry point to the terminal's card, key, encryption, EMV, PIN, LED and
 * printer drivers. initDev must be called first: it builds every driver object, and checkDevInit
 * only prints a stack trace when that has not happened. Status queries and key or encryption calls
 * return driver result codes directly. Slower work runs on new threads that report through
 * callbacks and the shared handler, or is passed to EmvExecTask and CheckCardTask. A card check
 * stores the algorithm type, random value and extend flag, and the later PBOC and qPBOC calls read
 * them to start EMV, so a card check should come first.
 */
package com.talmeria.smart.terminal.sdk.api;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.witsi.arq.ArqEmvCommon;
import android.witsi.arq.ArqEmvFile;
import android.witsi.arq.ArqEmvLib;
import android.witsi.arq.ArqEncryption;
import android.witsi.arq.ArqIcc;
import android.witsi.arq.ArqKeyRel;
import android.witsi.arq.ArqMagc;
import android.witsi.arq.ArqMisc;
import android.witsi.arq.EmvParam;
import android.witsi.arq.onPinProcessListener;
import android.witsi.arq.onPrintListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 *          用于收银设备驱动控制的类
 */
public class WtDevContrl 
{
	/**
	 * Log tag used by the info logs below.
	 */
	private static final String TAG = "WtDevContrl";
	/**
	 * Compile-time constant that gates the info logs in the card and EMV entry points; setting it
	 * to false drops those calls.
	 */
	private static final boolean D = true;	

	/**
	 * Set by initDev; while it is null, checkDevInit treats the device as not initialised.
	 */
	private Context con = null;
	/**
	 * Eager singleton built when the class loads, so every caller shares the same driver objects
	 * and card-check state.
	 */
	private static WtDevContrl instance = new WtDevContrl();
	/**
	 * Volatile so a cancel() from any thread is seen by readers of getCancelFlag; each card check
	 * resets it to false.
	 */
	private volatile boolean cancelFlag = false;
	
	/**
	 * Driver wrappers stay null until initDev runs; methods called before that fail on these
	 * fields.
	 */
	private ArqMagc     arqMagc = null;
	private ArqMisc     arqMisc = null;
	private ArqEncryption arqEncryption = null;
	private ArqKeyRel	arqKeyRel = null;
	
	private WtPinLib mWtPinLib;
	private ArqEmvCommon mArqEmvCommon;
	/**
	 * Keeps EMV state across the start, continue, PIN and complete calls, and exposes mIccInfo for
	 * getIcCardInfo.
	 */
	private EmvExecTask mEmvExecTask;
	private ArqEmvFile mArqEmvFile;
	private ArqIcc mArqIcc;
	private WtPrint mWtPrint;
	
	/**
	 * Returns the same object on every call; it is unusable until initDev has been called on it.
	 */
	public static WtDevContrl getInstance(){
		
		return instance;
	}
	
	/* 
	 *  初始化
	 */
	public void initDev(Context context) {
		// The context is stored before the drivers are built, so checkDevInit passes from here on.
		this.con = context;
		
		arqMagc = new ArqMagc(con);
		arqMisc = new ArqMisc(con);
		arqEncryption = new ArqEncryption(con);

		arqKeyRel = new ArqKeyRel(con);
		mArqEmvCommon = new ArqEmvCommon(con);
		mWtPinLib = new WtPinLib(con);
		// Receives the encryption driver built above, so it must stay after the arqEncryption
		// assignment.
		mEmvExecTask = new EmvExecTask(con, arqEncryption);
		mArqEmvFile = new ArqEmvFile(con);
		mArqIcc = new ArqIcc(con);
		mWtPrint = new WtPrint(con);
	}

	/**
	 * Only prints a stack trace and returns, so the caller carries on and an uninitialised call
	 * ends in a NullPointerException on a driver field.
	 */
	private void checkDevInit() {
		if (null == con) {
			try {
				throw new Exception("Device initialization failed or not initialized");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Like checkDevInit, this prints and returns normally; the caller still goes on with the null
	 * listener.
	 */
	private void throwNullPointException(String objectName){
		try {
			throw new Exception(objectName + " is null point");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * @return 设备是否存在true存在，false连接不存在
	 */
	public synchronized boolean isConnected(){
		checkDevInit();
		int ret;
		// Only a return of 0 counts as connected; any other driver code gives false.
		ret = arqMisc.echoWithOutPermission(300);
		if(ret == 0){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * @return 设备插入卡状态true有卡，false无卡
	 */
	public synchronized boolean isIccExist(){
		checkDevInit();
		// A five-byte status buffer: bit 0 of byte 0 marks a contact card, and isRfExist reads bit
		// 0 of byte 4. For example, status[0] = 0x03 gives 0x03 & 1 = 1, so true if the call
		// returned 0.
		byte[] status = new byte[5];
		int ret;
		ret = mArqIcc.iccPresent(status);
		if(ret==0 && (status[0]&1)>0){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * @return 设备接近卡状态true有卡，false无卡
	 */
	public synchronized boolean isRfExist(){
		checkDevInit();
		byte[] status = new byte[5];
		int ret;
		ret = mArqIcc.iccPresent(status);
		if(ret==0 && (status[4]&1)>0){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * @param index 要设置成当前使用密钥组的索引
	 * @return 成功0,失败<0
	 */
	public synchronized int setCurrKey(int index) {
		checkDevInit();
		// The first argument is always 0 here and also in clearKeyGroup.
		return arqKeyRel.setCurKeyGroup(0, index);
	}
	
	/**
	 * @return 成功密钥组的索引,返回:<0;
	 */
	public synchronized int getCurrKey() {
		checkDevInit();
		int ret;
		byte[] retbuf = new byte[2];
		// A negative driver code is passed through; otherwise the index is read from the second
		// byte, so retbuf {0x00, 0x02} returns 2.
		ret	= arqKeyRel.getCurKeyGroup(retbuf);
		if(ret >= 0)
			ret = retbuf[1];
		return ret;
	}
	/**
	 * @param index 要清除密钥索引
	 * @return  成功0,失败<0
	 */
	public synchronized int clearKeyGroup(int index) {
		checkDevInit();
		return arqKeyRel.clearSpeKeyGroup(0, index);
	}
	
	/**
	 * @param listener  返回函数
	 */
	public synchronized void initEmv(int id, WtCallback.WtEmvInitCallback listener) {
		if(null==listener){
			throwNullPointException(WtCallback.WtEmvInitCallback.class.getName());
		}
		
		checkDevInit();
		// Sets the device clock to the host's current time as 14 digits (yyyyMMddHHmmss) before
		// EMV initialisation.
		arqMisc.setDate(getCurrTime());//设备还是将当前时间设置为系统时间 
		// Runs on a new thread; each call gets a fresh EmvConfigInit, and the task receives the
		// shared handler for reporting.
		new Thread(new EmvInitTask(listener, id, handler, mArqEmvCommon, new EmvConfigInit(con))).start();
	}

	/**
	 *  上位机通知收银设备进入调试模式
	 * @param listener  返回函数
	 */
	public synchronized void gotoCmdMode(WtCallback.WtGotoCmdModeCallback listener) {
		if(null==listener){
			throwNullPointException(WtCallback.WtGotoCmdModeCallback.class.getName());
		}
		
		checkDevInit();
		new Thread(new GotoCmdModeTask(listener, handler, arqMisc)).start();
	}


	/**
	 *  获取设备信息
	 * @param listener  返回函数
	 */
	public synchronized void getDevInfo(WtCallback.WtGetDevInfoCallback listener) {
		if(null==listener){
			throwNullPointException(WtCallback.WtGetDevInfoCallback.class.getName());
		}
		
		checkDevInit();
		new Thread(new GetDevInfoTask(listener, handler, arqMisc)).start();
	}

	/**
	 * @param index 密钥组索引
	 * @param key 主密钥
	 * @param listener  返回函数
	 */
	public synchronized void loadMainKey(int index, String key, String verbuf, String valbuf, WtCallback.WtLoadKeyCallback listener) {
		if(null==listener){
			throwNullPointException(WtCallback.WtLoadKeyCallback.class.getName());
		}
		
		checkDevInit();
		arqMisc.setDate(getCurrTime());//设备还是将当前时间设置为系统时间 
		// The key data is set on the task before its thread starts, so run() sees the values
		// passed in.
		LoadKeyTask task = new LoadKeyTask(listener, handler, arqKeyRel);
		task.loadMainKey(index, key, verbuf, valbuf);
		new Thread(task).start();
	}

	/**
	 * @param index 密钥组索引
	 * @param key 工作密钥
	 * @param listener  返回函数
	 */
	public synchronized void loadWorkKey(int index, String[] key, String[] verbuf, String[] valbuf, WtCallback.WtLoadKeyCallback listener) {
		if(null==listener){
			throwNullPointException(WtCallback.WtLoadKeyCallback.class.getName());
		}
		
		checkDevInit();
		arqMisc.setDate(getCurrTime());//设备还是将当前时间设置为系统时间 
		LoadKeyTask task = new LoadKeyTask(listener, handler, arqKeyRel);

		// Work keys come as parallel arrays of key, check and value strings for one key group.
		task.loadWorkKey(index, key, verbuf, valbuf);
		new Thread(task).start();
	}
	
	/**
	 * @param algId   算法类型
	 * @param mac  要计算mac的内容
	 * @param listener  返回函数
	 */
	public synchronized void macCalculate(int algId, byte[] mac, WtCallback.WtMacCallback listener) {
		if(null==listener){
			throwNullPointException(WtCallback.WtMacCallback.class.getName());
		}
		
		checkDevInit();
		new Thread(new MacTask(listener, handler, arqEncryption, algId, mac)).start();
	}
		
	/**
	 * @param algType   算法类型
	 * @param mac  要计算mac的内容
	 * @param random 随机数
	 * @param listener  返回函数
	 */
	public synchronized void macCalculateExtend(int algType, byte[] mac, String random, WtCallback.WtMacCallback listener) {
		if(null==listener){
			throwNullPointException(WtCallback.WtMacCallback.class.getName());
		}
		
		checkDevInit();
		new Thread(new MacTask(listener, handler, arqEncryption, algType, mac, random)).start();
	}
	
	/**
	 * Card-check state read later by IccPbocExec, RfPbocExec and QpbocExec; isMgcExtend decides
	 * whether mMgcRandom is passed to startEmv.
	 */
	private int mMgcAlgType;
	private String mMgcRandom;
	private boolean isMgcExtend;

	/**
	 * @param algType 算法类型
	 * @param timeOut     超时时间
	 * @param listener  返回函数
	 */
	public synchronized void cardOperateExec(int algType, int timeOut, WtCallback.WtCardCheckCallback listener) {
		if(D)Log.i(TAG, "cardOperateExec ");
		if(null==listener){
			throwNullPointException(WtCallback.WtCardCheckCallback.class.getName());
		}
		
		checkDevInit();
		mMgcAlgType = algType;
		// Clears any earlier cancel so a previous cancel() does not end this new check at once.
		cancelFlag = false;
		isMgcExtend = false;
		
		// Any EMV session on the contact and contactless interfaces is stopped before a new card
		// check starts.
		mEmvExecTask.stopEmv(EmvParam.TransMode.TRAN_MODE_ICC);
		mEmvExecTask.stopEmv(EmvParam.TransMode.TRAN_MODE_RF);

		// The task receives this instance, which lets it reach getCancelFlag during the check.
		new CheckCardTask(this, arqMagc, algType, true, timeOut, listener).execute();
	}
	
	/**
	 * @param algType 算法类型
	 * @param random 随机数
	 * @param timeOut     超时时间
	 * @param listener  返回函数
	 */
	public synchronized void cardOperateExecExtend(int algType, String random, int timeOut, WtCallback.WtCardCheckCallback listener) {
		if(D)Log.i(TAG, "cardOperateExec ");
		if(null==listener){
			throwNullPointException(WtCallback.WtCardCheckCallback.class.getName());
		}
		
		checkDevInit();
		cancelFlag = false;
		mMgcAlgType = algType;
		mMgcRandom = random;
		// The extend path keeps the random value; the plain path leaves mMgcRandom untouched, but
		// a false flag keeps it unused.
		isMgcExtend = true;
		
		mEmvExecTask.stopEmv(EmvParam.TransMode.TRAN_MODE_ICC);
		mEmvExecTask.stopEmv(EmvParam.TransMode.TRAN_MODE_RF);
		
		new CheckCardTask(this, arqMagc, algType, random, true, timeOut, listener).execute();
	}
	
	
	/**
	 * @param transType 交易类型
	 * @param mCash 交易金额
	 * @param isForceOnline 是否强制联机
	 * @param listener  emv返回函数
	 */
	public synchronized void IccPbocExec(EmvParam.TransType transType, double mCash, boolean isForceOnline, WtCallback.WtEmvExecCallback listener) {
		if(D)Log.i(TAG, "IccPbocExec ");
		if(null==listener){
			throwNullPointException(WtCallback.WtEmvExecCallback.class.getName());
		}
		
		checkDevInit();
		// The startEmv overload is chosen by the most recent card check; the boolean before the
		// listener is true here and in RfPbocExec.
		if(isMgcExtend){
			mEmvExecTask.startEmv(mMgcAlgType, mMgcRandom, mCash, EmvParam.TransMode.TRAN_MODE_ICC, transType, isForceOnline, true, listener);
		}else{
			mEmvExecTask.startEmv(mMgcAlgType, mCash, EmvParam.TransMode.TRAN_MODE_ICC, transType, isForceOnline, true, listener);
		}
	}
	
	/**
	 * @param listener  emv返回函数
	 */
	public synchronized void ContinuePbocExec(WtCallback.WtEmvExecCallback listener) {
		if(D)Log.i(TAG, "ContinuePbocExec ");
		if(null==listener){
			throwNullPointException(WtCallback.WtEmvExecCallback.class.getName());
		}
		
		checkDevInit();
		// Resumes the EMV flow started by one of the Exec methods.
		mEmvExecTask.continueEmv(listener);
	}
	
	/**
	 * @param authRespCode   联机授权返回的应答码
	 * @param field55	联机授权返回的55域
	 * @param listener  返回函数
	 */
	public synchronized void IccPbocOnlineAuthExec(String authRespCode, byte[] field55, WtCallback.WtEmvExecCallback listener) {
		if(D)Log.i(TAG, "IccPbocOnlineAuthExec ");
		if(null==listener){
			throwNullPointException(WtCallback.WtEmvExecCallback.class.getName());
		}
		
		checkDevInit();
		// Passes the host's response code and field 55 to the EMV task to finish the transaction.
		mEmvExecTask.emvComplete(authRespCode, field55, listener);
	}
	
	/**
	 * @param transType 交易类型
	 * @param mCash PBOC交易时的金额
	 * @param isForceOnline 是否强制联机
	 * @param listener   返回函数
	 */
	public synchronized void RfPbocExec(EmvParam.TransType transType, double mCash, boolean isForceOnline, WtCallback.WtEmvExecCallback listener) {
		if(D)Log.i(TAG, "RfPbocExec ");
		if(null==listener){
			throwNullPointException(WtCallback.WtEmvExecCallback.class.getName());
		}
		
		checkDevInit();
		if(isMgcExtend){
			mEmvExecTask.startEmv(mMgcAlgType, mMgcRandom, mCash, EmvParam.TransMode.TRAN_MODE_RF, transType, isForceOnline, true, listener);
		}else{
			mEmvExecTask.startEmv(mMgcAlgType, mCash, EmvParam.TransMode.TRAN_MODE_RF, transType, isForceOnline, true, listener);
		}
	}
	
	/**
	 * @param transType 交易类型
	 * @param mCash PBOC交易时的金额
	 * @param isForceOnline 是否强制联机
	 * @param listener  返回函数
	 */
	public synchronized void QpbocExec(EmvParam.TransType transType, double mCash, boolean isForceOnline, WtCallback.WtEmvExecCallback listener) {
		if(D)Log.i(TAG, "QpbocExec ");
		if(null==listener){
			throwNullPointException(WtCallback.WtEmvExecCallback.class.getName());
		}
		
		checkDevInit();
		
		if(isMgcExtend){
			// Differs from RfPbocExec only in the false flag passed to startEmv.
			mEmvExecTask.startEmv(mMgcAlgType, mMgcRandom, mCash, EmvParam.TransMode.TRAN_MODE_RF, transType, isForceOnline, false, listener);
		}else{
			mEmvExecTask.startEmv(mMgcAlgType, mCash, EmvParam.TransMode.TRAN_MODE_RF, transType, isForceOnline, false, listener);
		}
	}
	
	public IccInfo getIcCardInfo() {
		// Not synchronized and does not check initialisation; it returns whatever the last EMV run
		// stored.
		return mEmvExecTask.mIccInfo;
	}
	
	/**
	 * @param oper 接下来的动作(onPinConfirm，onPinCancel，onPinCancelLast)
	 */
	public synchronized void pinBaseOper(ArqEmvLib.ConfirmRes oper) {
		// A PIN decision goes to the EMV flow while it is in its PIN step; otherwise it ends a PIN
		// entry started by pinSecEntry.
		if(mEmvExecTask.isEmvPinProcess()){
			mEmvExecTask.emvPinOper(oper);
		}else{
			mWtPinLib.pinProcessEnd(oper);
		}
	}
	
	/**
	 * @param pan 卡号
	 * @param passwordLimitNum 输入密码的上限
	 * @param timeout 超时时间
	 * @param listener  返回函数
	 */
	public synchronized void pinSecEntry(int algType, String pan, String random, int passwordLimitNum, int timeout, onPinProcessListener listener) {
		if(null==listener){
			throwNullPointException(onPinProcessListener.class.getName());
		}
		
		checkDevInit();
		// The random value arrives as a hex string and is turned into bytes; note that the library
		// takes its arguments in a different order from this method.
		mWtPinLib.pinProcessExe(algType, pan, passwordLimitNum, utils.hexStr2HexByte(random), timeout, listener);
	}
	
	/**
	 * emv Aid更新
	 * @param paramList 待更新数据
	 * @param listener 更新回调函数
	 */
	public synchronized void emvAidUpdateTask(String[] paramList, WtCallback.WtEmvParamUpdate listener) {
		if(null==listener){
			throwNullPointException(WtCallback.WtEmvParamUpdate.class.getName());
		}
		checkDevInit();
		// The AID and CAPK updates each run on their own thread and report through the listener.
		EmvAidUpdateTask task = new EmvAidUpdateTask(listener, mArqEmvFile, paramList, handler);
		new Thread(task).start();
	}
	
	/**
	 * emv公钥更新
	 * @param paramList 待更新数据
	 * @param listener 更新回调函数
	 */
	public synchronized void emvCapkUpdateTask(String[] paramList, WtCallback.WtEmvParamUpdate listener) {
		if(null==listener){
			throwNullPointException(WtCallback.WtEmvParamUpdate.class.getName());
		}
		checkDevInit();
		EmvCapkUpdateTask task = new EmvCapkUpdateTask(listener, mArqEmvFile, paramList, handler);
		new Thread(task).start();
	}
	
	/**
	 * 按照格式化内容开始打印
	 * @param grey 灰度
	 * @param list 格式化结构信息
	 * @param listener 回调函数
	 */
	public synchronized void printString(int grey, List<WtPrintStringSet> list, onPrintListener listener) {
		if(null==listener){
			throwNullPointException(onPrintListener.class.getName());
		}
		checkDevInit();
		mWtPrint.printString(grey, list, listener);
	}
	
	/**
	 * 打印图片
	 * @param grey 灰度
	 * @param image 图片信息
	 * @param listener 回调函数
	 */	
	public synchronized void printImage(int grey, WtPrintImageSet image, onPrintListener listener) {
		if(null==listener){
			throwNullPointException(onPrintListener.class.getName());
		}
		checkDevInit();
		mWtPrint.printImage(grey, image, listener);
	}
	
	/**
	 * 按照格式化内容开始打印
	 * @param grey 灰度
	 * @param list 格式化结构信息
	 * @param listener 回调函数
	 */		
	public synchronized void print(int grey, List<WtPrintContent> list, onPrintListener listener) {
		if(null==listener){
			throwNullPointException(onPrintListener.class.getName());
		}
		checkDevInit();
		mWtPrint.print(grey, list, listener);
	}
	
	/**
	 * @param algType 算法类型
	 * @param bytArryData  要加密的内容
	 */
	public synchronized int trackDataEnc(int algType, byte[] bytArryData) {
		checkDevInit();
		// Encrypts in place: the same array is both input and output, its full length is used, and
		// the extra input is null with length 0. A null array throws on .length.
		return arqEncryption.trackEncrypt(algType, bytArryData , bytArryData.length, null, 0, bytArryData);
	}
	
	/**
	 *  改变led灯状态
	 * @param id           led编号
	 * @param onoff     灯状态
	 */
	public synchronized int Led(int id, boolean onoff) {
		checkDevInit();
		 // Maps the boolean to 1 for on and 0 for off.
		 return arqMisc.led(id, (onoff ? 1 : 0));
	}
	
	public void destroy(){
		// Not synchronized, so it can run while a synchronized call holds the lock; EMV is aborted
		// only when initDev has created the task.
		if(null != mEmvExecTask)mEmvExecTask.abort();
		cancel();
	}
	
	/**
	 * Read by the card-check task; protected so same-package classes can reach it.
	 */
	protected boolean getCancelFlag(){
		return cancelFlag;
	}
	
	/**
	 * 设置取消标记
	 */
	public void cancel(){
		cancelFlag = true;
	}

	/**
	 * @return 生成随机数
	 */
	public String getRng(){
		// Eight random bytes from the device, returned as a 16-character hex string.
		byte[] rng = new byte[8];
		arqMisc.getRng(rng, 8);
		return utils.hexByte2HexStr(rng);
	}
	
	private String getCurrTime() {
		// A new formatter is made on each call; SimpleDateFormat is not thread-safe, so a shared
		// one would need locking.
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		return sDateFormat.format(new Date());
	}
	
	/**
	 * Created when the singleton is built, so it is bound to the Looper of the thread that first
	 * loads this class; that thread needs a Looper or the Handler constructor throws.
	 */
	Handler handler = new Handler();
}
