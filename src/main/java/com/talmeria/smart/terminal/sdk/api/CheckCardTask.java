/*
 * Waits on a background thread for a card at the reader and reports the outcome through a
 * WtCardCheckCallback: magnetic track data read, chip or contactless card found, or an error,
 * timeout or cancel. onPreExecute builds the MagcCard request. doInBackground polls magcRead until
 * it gets a decisive return code and stores it in result_status. onPostExecute, back on the main
 * thread, turns that status into one listener call.
 */
package com.talmeria.smart.terminal.sdk.api;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.witsi.arq.ArqMagc;
import android.witsi.arq.MagcCard;

import java.util.Timer;
import java.util.TimerTask;

public class CheckCardTask extends AsyncTask<String, Integer, Drawable[] > {
	int apiMode = 0;
	String random;
	int mTimeout;
	ArqMagc mArqMagc;
	MagcCard magc;
	WtCallback.WtCardCheckCallback mListener;
	WtDevContrl mWtDevContrl;
	boolean isCheckRf;
	int algType = 0;
	/**
	 * Set by the Timer thread and read by the polling loop, hence volatile.
	 */
	volatile boolean timeOutFlag;
	Timer mCountDownTimer;
	
	public CheckCardTask(WtDevContrl _wtDevContrl, ArqMagc _arqMagc, int _algType,boolean _isCheckRf,int timeout, WtCallback.WtCardCheckCallback _listener){
		mWtDevContrl = _wtDevContrl;
		mArqMagc = _arqMagc;
		mTimeout = timeout;
		mListener = _listener;
		algType = _algType;
		isCheckRf = _isCheckRf;
	}
	/**
	 * Sets apiMode to 1, which makes onPreExecute pass random, a hex string, to the reader as the
	 * algorithm parameter.
	 */
	public CheckCardTask(WtDevContrl _wtDevContrl, ArqMagc _arqMagc, int _algType,String _random,boolean _isCheckRf,int timeout, WtCallback.WtCardCheckCallback _listener){
		apiMode = 1;
		mWtDevContrl = _wtDevContrl;
		mArqMagc = _arqMagc;
		mTimeout = timeout;
		mListener = _listener;
		isCheckRf = _isCheckRf;
		algType = _algType;
		random = _random;
	}
	
	int result_status = 0;
	private final static int IC_PRESENT = 2;
	private final static int IO_ERR = 3;
	private final static int STATE_TIMEOUT = 4;
	private final static int TRACK_OK = 5;	
	private final static int OPER_ESC = 6;
	private final static  int RF_PRESENT = 13;// RF卡
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		magc = new MagcCard();	
		// A negative algType selects a different read flag, and TrackDataReturn then returns
		// tracks as raw text instead of hex.
		if (algType < 0) {
			magc.setReadFlag(0x8f);
		} else {
			magc.setReadFlag(0xff);
		}
		byte[] mainAccountMask = new byte[10];
		magc.setMainAccountMask(mainAccountMask);
		magc.setTimeout(3000);
		magc.setAlgorithmId(algType);
		if (this.apiMode == 1) {
			magc.setAlgorithmPara(utils.hexStr2HexByte(random));
		}
		timeOutFlag = false;
	}
	@Override
	protected Drawable[] doInBackground(String... params) {
		// mTimeout is in seconds, so 30 schedules the flag for 30000 ms; the flag is only checked
		// after each magcRead returns.
		mCountDownTimer = new Timer();
		mCountDownTimer.schedule(new TimerTask(){
			@Override
			public void run() {
				timeOutFlag = true;
			}
		}, mTimeout * 1000);
		
		byte[] atrbuf = new byte[256];
		int  retCode;
		while (true){
			retCode = mArqMagc.magcRead(magc);
			// Cancel and timeout are checked before retCode, so a read that finishes after a
			// cancel or the deadline is dropped and reported as escape or timeout.
			if(mWtDevContrl.getCancelFlag()) {// 已被取消
				mCountDownTimer.cancel();
				publishProgress(OPER_ESC);
				result_status = OPER_ESC;
				return null;
			}
			if (timeOutFlag) {
				mCountDownTimer.cancel();
				publishProgress(STATE_TIMEOUT);
				result_status = STATE_TIMEOUT;
				return null;
			}		
			if (retCode == 0){ 
				publishProgress(TRACK_OK);
				result_status = TRACK_OK;
				break;
			}else if(retCode == -9) {
				publishProgress(IC_PRESENT);
				result_status = IC_PRESENT;
				break;
			} else if(retCode == -10) { //CAUTION: RF Comes
				publishProgress(RF_PRESENT);
				result_status  = RF_PRESENT;
				break;
			}
			else if(retCode == -1){
				publishProgress(IO_ERR);
				result_status = IO_ERR;
				break;
			}
			else  if(retCode == -5) { 
				publishProgress(OPER_ESC);
				result_status = OPER_ESC;
				break;
			}
			else if (retCode <= -3000) {
				result_status = retCode;
				break;
			}else // 未知错误码
				continue;
		}
		// Every exit path cancels the Timer so the flag is not set after the task ends.
		mCountDownTimer.cancel();
		return null;
	}	
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}
	protected void TrackDataReturn() {
		String acc = utils.hexByte2HexStr(magc.getMainAccount(),0,magc.getMainAccount().length);
		String account = null;
		// The account hex is cut at its first F, so "62123456F" gives "62123456".
		if(acc.contains("F")){
			int index = acc.indexOf("F");
			account = acc.substring(0, index);
		}else{
			account = acc;
		}
		String expire_date = new String(magc.getExpireDate());
		String svrCode = new String(magc.getSvr());
		boolean isCheckChip = false;
		// 0x32 and 0x36 are ASCII '2' and '6' in the first service-code byte, which mark a chip
		// card.
		if (magc.getSvr()[0] == 0x32 || magc.getSvr()[0] == 0x36 ) { // Chip 卡2和6
			isCheckChip = true;
		}
		String [] tracks = new String[3];
		
		if (algType < 0) {
			tracks[0] = (magc.getTrack1Data() == null ? null : new String(magc.getTrack1Data()));
			tracks[1] = (magc.getTrack2Data() == null ? null : new String(magc.getTrack2Data()));
			tracks[2] = (magc.getTrack3Data() == null ? null : new String(magc.getTrack3Data()));
		} else {
			tracks[0] = utils.hexByte2HexStr(magc.getTrack1Data());
			tracks[1] = utils.hexByte2HexStr(magc.getTrack2Data());
			tracks[2] = utils.hexByte2HexStr(magc.getTrack3Data());
		}

		mListener.onTrackExistence(account, expire_date, svrCode, tracks, isCheckChip);
	}
	@Override
	protected void onPostExecute(Drawable[] result) {
		// result is always null here, so result_status alone picks the listener call.
		if (result_status == TRACK_OK) {
			TrackDataReturn();
		}
		else if (result_status == IC_PRESENT) {
			mListener.onIccExistence();
		}
		else if (result_status == RF_PRESENT) {
			mListener.onRfExistence();
		}	
		else if (result_status <= -3000) {
			mListener.onCardCheckErr(WtCallback.WtCardCheckErrResult.ERR_MAG_DATA_ENCRYPT_FAIL, result_status);
		} else if (IO_ERR == result_status) {
			mListener.onCardCheckErr(WtCallback.WtCardCheckErrResult.ERR_IO, 0);
		} else if (STATE_TIMEOUT == result_status) {
			mListener.onCardCheckErr(WtCallback.WtCardCheckErrResult.ERR_TIME_OUT, 0);
		} else if (OPER_ESC == result_status) {
			mListener.onCardCheckErr(WtCallback.WtCardCheckErrResult.ERR_ESC, 0);
		} 
	}
}
