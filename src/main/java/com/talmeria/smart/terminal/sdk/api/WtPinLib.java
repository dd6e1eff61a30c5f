/*
 * Wraps the vendor PIN-entry and PIN-encryption services behind one object and delivers results to
 * caller listeners on the main thread. The mpos* methods run a blocking PIN entry in an AsyncTask
 * and report to an onPinListener from onPostExecute. pinProcessExe and the first emvPinProcessExe
 * overload start asynchronous entry; broadcast receivers acknowledge each notification and post
 * numeric codes to mHandler, which turns them into onPinProcessListener callbacks. The listener
 * fields and mPinBuf are shared by all sessions, so each new call replaces the listener that
 * earlier, still-running sessions will report to.
 */
package com.talmeria.smart.terminal.sdk.api;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.witsi.arq.ArqEmvLib;
import android.witsi.arq.ArqEmvLib.ConfirmRes;
import android.witsi.arq.ArqEncryption;
import android.witsi.arq.ArqInput;
import android.witsi.arq.ArqInput.PinInputRes;
import android.witsi.arq.ArqMessage;
import android.witsi.arq.ArqReceiverListener;
import android.witsi.arq.PinInput;
import android.witsi.arq.PinInput_II;
import android.witsi.arq.onPinListener;
import android.witsi.arq.onPinListener.ERR_STATE;
import android.witsi.arq.onPinProcessListener;

public class WtPinLib {
	private Context mContext;
	private ArqEncryption mArqEncryption;
	private ArqInput mArqInput;
	/**
	 * Read in onPostExecute, not at task start, so a newer mpos* call made before an older task
	 * finishes redirects the older task's result to the newer listener.
	 */
	private onPinListener mPinListener;
	/**
	 * Used by both the plain and the EMV flows; whichever of pinProcessExe or
	 * emvPinProcessExe(int, int, int, ...) ran last receives every handler callback.
	 */
	private onPinProcessListener mPinProcessListener;
	String TAG = "ArqPinLib";
	private AsyncTask<String, Integer, Drawable[]> itask = null;
	private final Handler mHandler;
	public WtPinLib(Context ctx)
	{
		mContext = ctx;
		mArqEncryption = new ArqEncryption(mContext);
		mArqInput= new ArqInput(mContext);
		// Bound to the main looper so listener callbacks and the ArqEmvLib creation for code 10
		// happen on the UI thread, whatever thread the receivers run on. Codes 0–9 come from the
		// two receivers and code 10 from emvPinProcessExe.
		mHandler = new Handler(mContext.getMainLooper()) {  
	        @Override  
	        public void handleMessage(Message msg) {  
	           switch(msg.what)
	           {
		           	case 0:
		           	{
			           	// arg1 carries the count read by RecvPinInputCnt in the receiver.
			           	mPinProcessListener.onPinInputReturn(msg.arg1);
		           		break;
		           	}
		           	case 1:
		           	{
			           	// Hands over the mPinBuf array object that the receiver passed to
			           	// RecvPinFinishNotification, not a separate copy made here.
			           	mPinProcessListener.onGetPinData(mPinBuf);	
		           		break;
		           	}
		           	case 2:
		           	{		 
			            // Codes 2 to 9 are finish results other than PIN_ENTER, each mapped to an
			            // ERR_STATE and a fixed message.
			            mPinProcessListener.onError(ERR_STATE.STATE_PIN_BYPASS, "跳过PIN输入");			            		        				
		           		break;
		           	}
		           	case 3:
		           	{
			            mPinProcessListener.onError(ERR_STATE.STATE_PIN_QUIT, "取消PIN输入");			            		        			
		           		break;
		           	}
		           	case 4:
		           	{
			            mPinProcessListener.onError(ERR_STATE.STATE_PIN_TIMEOUT, "超时");			            		        	
		           		break;
		           	}
		           	case 5:
		           	{
			            mPinProcessListener.onError(ERR_STATE.STATE_PIN_FAIL, "密码加密失败");			            		   
		           		break;
		           	}
		           	case 6:
		           	{		
			            mPinProcessListener.onError(ERR_STATE.STATE_PIN_FAIL, "获取PIN加密密钥失败");			            		
		           		break;
		           	}		           			           			           			           	
		           	case 7:
		           	{		
			            mPinProcessListener.onError(ERR_STATE.STATE_PIN_FAIL, "PIN加密次数超限");			            		
		           		break;
		           	}	
		           	case 8:
		           	{		
			            mPinProcessListener.onError(ERR_STATE.STATE_PIN_FAIL, "获取PIN失败");			            		
		           		break;
		           	}	
		           	case 9:
		           	{		
			            mPinProcessListener.onError(ERR_STATE.STATE_PIN_FAIL, "密钥未设置");			            		
		           		break;
		           	}	
		           	case 10:
		           	{
		           		// EMV PIN request is started on the main looper
		           		mArqEmvLib = new ArqEmvLib(mContext, mEmvListener);  
		           		Log.i(WtPinLib.class.getName(), "respPinInputNotice()");
		           		mArqEmvLib.respPinInputNotice(msg.arg1, msg.arg2);	           		
		           		break;
		           	}	           		           		           	
		           	default:
		           	{
			            // The shown senders post only codes 0 to 10, so this branch runs only for
			            // a code posted from elsewhere.
			            mPinProcessListener.onError(ERR_STATE.STATE_PIN_FAIL, "加密错误");			            	           		
		           		break;
		           	}

	           }
	        }  
	    };  		
	}
	public int encryptPinData(int uid, String randomNumber, String cardNumber, byte[] tips)
	{
		// Returns pinCipherText's result unchanged; no listener or handler is involved.
		return mArqEncryption.pinCipherText(uid, randomNumber, cardNumber, tips);
	}	
	public void mposStandPinInputExe(int x, int y, int mode, String pan, 
			onPinListener listener)
	{
		// The mode argument becomes the task's input type; the entry timeout is fixed at 60
		// seconds inside the task.
		mPinListener = listener;
		itask = new  MposPinTask(x, y, mode, pan);
		itask.execute();                	

	}
	public void mposUnStandPinInputExe(int x, int y, int index, int mode, String pan, 
			byte[] random, onPinListener listener)
	{
		mPinListener = listener;
		// random is kept as the task's parameter block, and its length is passed along with it
		// when the task runs, so random must be non-null.
		itask = new MposPinTaskII(x, y, index, mode, pan, random);
		itask.execute();

	}
	public void mposUnStandPinInputExe(int x, int y, String pan, 
			byte[] random, onPinListener listener)
	{
		mPinListener = listener;
		// This constructor leaves the task's type and index at their default of 1.
		itask = new  MposPinTaskII(x, y, pan, random);
		itask.execute();
	}
	/**
	 * Shared by both receivers: each finish notification is read into this same 8-byte array
	 * before code 1 is posted.
	 */
	byte[] mPinBuf = new byte[8];
	public void pinProcessExe(int mode, String pan, int len, byte[] random, 
			int timeout, onPinProcessListener listener)
	{
		mPinProcessListener = listener;
	    PinInput pinInput = new PinInput();
	    pinInput.setType(mode);
	    pinInput.setPan(pan);
	    // len and timeout are narrowed to byte, so values above 127 wrap to negatives, e.g. 200
	    // becomes -56.
	    pinInput.setLimitLen((byte) len);
	    pinInput.setTimeOutS((byte) timeout);
	    // The listener is registered before input starts, so count and finish notifications from
	    // this session reach mInputListener.
	    mArqInput.registerListener(mInputListener);
	    mArqInput.startPinInput(pinInput, random);			
	
	}
	public void pinProcessEnd(ConfirmRes res)
	{
		// Sends the caller's confirmation back to the input service once the listener has handled
		// the result.
		mArqInput.reqPinInputDone(res);
	}
    /**
     * Answers the service first and then posts a code, so the onPinProcessListener callbacks run
     * on the main looper instead of inside this callback. Actions other than the two checked below
     * are only logged.
     */
    ArqReceiverListener.Stub mInputListener = new ArqReceiverListener.Stub() {  
        @Override  
        public void actionPerformed(ArqMessage msg) {  
        	Log.i(WtPinLib.class.getName(), "msg getAction() equals:" + msg.getAction());
         if (msg.getAction().equals("input.provider.pin_input_count")) {
        	 // The count notice is acknowledged before the count is forwarded as code 0.
        	 mArqInput.respNumOfPinNotice();
        	 mHandler.obtainMessage(0, msg.RecvPinInputCnt(), -1).sendToTarget();       	 
         }
         else if(msg.getAction().equals("input.provider.pin_finish_notification")){
        	 mArqInput.respPinInputDoneNotice();
        	 // Each known result posts one code (PIN_ENTER 1 through PIN_KEY_NOT_SET 9). A result
        	 // not listed posts nothing, so the listener gets no callback for it.
        	 PinInputRes res = msg.RecvPinFinishNotification(mPinBuf);
        	 if(res == PinInputRes.PIN_ENTER)
        	 {          		
        		 mHandler.obtainMessage(1, -1, -1).sendToTarget();
        	 }
        	 else if(res == PinInputRes.PIN_BYPASS)
        	 {
        		 mHandler.obtainMessage(2, -1, -1).sendToTarget();
        	 }
        	 else if(res == PinInputRes.PIN_CANCEL)
        	 {
        		 mHandler.obtainMessage(3, -1, -1).sendToTarget();
        	 }
        	 else if(res == PinInputRes.PIN_TIMEOUT)
        	 {
        		 mHandler.obtainMessage(4, -1, -1).sendToTarget();
        	 }
        	 else if(res == PinInputRes.PIN_ENCRYPT_FAIL)
        	 {
        		 mHandler.obtainMessage(5, -1, -1).sendToTarget();
        	 }
        	 else if(res == PinInputRes.PIN_ENCRYPT_KEY_FAIL)
        	 {
        		 mHandler.obtainMessage(6, -1, -1).sendToTarget();
        	 }	
        	 else if(res == PinInputRes.PIN_ENCRYPT_TIMES_EXCEED)
        	 {
        		 mHandler.obtainMessage(7, -1, -1).sendToTarget();
        	 }	 
        	 else if(res == PinInputRes.PIN_GET_FAIL)
        	 {
        		 mHandler.obtainMessage(8, -1, -1).sendToTarget();
        	 }
        	 else if(res == PinInputRes.PIN_KEY_NOT_SET)
        	 {
        		 mHandler.obtainMessage(9, -1, -1).sendToTarget();
        	 }
       	 
         }      
        }  
      };  
      /**
       * Replaced by every EMV call, so emvPinProcessEnd and mEmvListener act on the most recently
       * created instance.
       */
      ArqEmvLib mArqEmvLib;
	public void emvPinProcessExe(int index, int len, int timeout, onPinProcessListener listener)
	{
		Log.i(WtPinLib.class.getName(), "emvPinProcessExe()");
			mPinProcessListener = listener;
			// The index is masked to its low 7 bits before posting, e.g. 0x85 becomes 0x05. The
			// EMV request itself is made later, from the handler on the main looper.
			mHandler.obtainMessage(10, index&0x7F, len).sendToTarget();		

	}
	public void emvPinProcessExe(int id, int state, String pin)
	{
	        // Created without a listener, so notifications for this reply do not reach
	        // mEmvListener through this instance. The reply is sent on the caller's thread.
	        mArqEmvLib = new ArqEmvLib(mContext, null);
	        mArqEmvLib.respPinInputNotice(id, state, pin);		
	}		
	public void emvPinProcessExe(int state, byte[] mBcdKey)
	{
		mArqEmvLib = new ArqEmvLib(mContext, null);
		mArqEmvLib.respPinInputNotice(state, mBcdKey);
	} 
	public void emvPinProcessEnd(ConfirmRes res)
	{
		// Requires an earlier emvPinProcessExe call to have set mArqEmvLib.
		mArqEmvLib.reqPinInputDone(res);
	}	

    /**
     * Same code mapping as mInputListener, but for the emv.provider actions, with acknowledgements
     * sent through mArqEmvLib.
     */
    ArqReceiverListener.Stub mEmvListener = new ArqReceiverListener.Stub() {  
        @Override  
        public void actionPerformed(ArqMessage msg) {  
        	Log.i(WtPinLib.class.getName(), "msg getAction() equals:" + msg.getAction());
         if (msg.getAction().equals("emv.provider.pin_input_count")) {
        	 mArqEmvLib.respNumOfPinNotice();
        	 mHandler.obtainMessage(0, msg.RecvPinInputCnt(), -1).sendToTarget();       	 
         }
         else if(msg.getAction().equals("emv.provider.pin_finish_notification")){
        	 mArqEmvLib.respPinInputDoneNotice();
        	
        	 PinInputRes res = msg.RecvPinFinishNotification(mPinBuf);
        	 if(res == PinInputRes.PIN_ENTER)
        	 {          		
        		 mHandler.obtainMessage(1, -1, -1).sendToTarget();
        	 }
        	 else if(res == PinInputRes.PIN_BYPASS)
        	 {
        		 mHandler.obtainMessage(2, -1, -1).sendToTarget();
        	 }
        	 else if(res == PinInputRes.PIN_CANCEL)
        	 {
        		 mHandler.obtainMessage(3, -1, -1).sendToTarget();
        	 }
        	 else if(res == PinInputRes.PIN_TIMEOUT)
        	 {
        		 mHandler.obtainMessage(4, -1, -1).sendToTarget();
        	 }
        	 else if(res == PinInputRes.PIN_ENCRYPT_FAIL)
        	 {
        		 mHandler.obtainMessage(5, -1, -1).sendToTarget();
        	 }
        	 else if(res == PinInputRes.PIN_ENCRYPT_KEY_FAIL)
        	 {
        		 mHandler.obtainMessage(6, -1, -1).sendToTarget();
        	 }	
        	 else if(res == PinInputRes.PIN_ENCRYPT_TIMES_EXCEED)
        	 {
        		 mHandler.obtainMessage(7, -1, -1).sendToTarget();
        	 }	 
        	 else if(res == PinInputRes.PIN_GET_FAIL)
        	 {
        		 mHandler.obtainMessage(8, -1, -1).sendToTarget();
        	 }
        	 else if(res == PinInputRes.PIN_KEY_NOT_SET)
        	 {
        		 mHandler.obtainMessage(9, -1, -1).sendToTarget();
        	 }
         }    
        }  
      };      
	/**
	 * Runs the blocking mArqInput.pinInput off the main thread. AsyncTask then calls onPostExecute
	 * on the main thread, where the return code is turned into a listener call.
	 */
	private class MposPinTask extends AsyncTask<String, Integer, Drawable[]> {
		int mX;
		int mY;
		String mPan;	
	    int mType = 1;			    
		public MposPinTask(int x, int y, int type, String pan)
		{
			super();
			mX = x;
			mY = y;
			mPan = pan;
			mType = type;
		}
        @Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    	}
    	/**
    	 * Written in doInBackground and read in onPostExecute; AsyncTask runs the second only
    	 * after the first returns.
    	 */
    	byte[] pin = new byte[8];
    	int pinRet = 0;
    	@Override
    	protected Drawable[] doInBackground(String... params) {
    	
		    PinInput_II pinInput = new PinInput_II();
		    pinInput.setX(mX);
		    pinInput.setY(mY);
		    pinInput.setTimeOutS(60);
		    pinInput.setType(mType);
		    pinInput.setPan(mPan);		 
		    pinRet = mArqInput.pinInput(pinInput, pin);
    		return null; 
    	}

    	@Override
    	protected void onProgressUpdate(Integer... values) {
    		super.onProgressUpdate(values);
    	}
    	
    	@Override
    	protected void onPostExecute(Drawable[] result) {
    		
    		String tips = null;
    		// Only 0, -3049, -3048 and -3046 get dedicated states. Any other code is reported as
    		// STATE_PIN_FAIL with the code appended to the message, e.g. -1 yields the prefix text
    		// followed by "-1".
    		switch(pinRet)
    		{
    		case 0:
    		{
    			mPinListener.onGetPinData(pin);
    			break;
    		}
    		case -3049:
    		{
    			mPinListener.onError(ERR_STATE.STATE_PIN_QUIT, "取消PIN输入");			
    			break;
    		}
    		case -3048:
    		{
    			mPinListener.onError(ERR_STATE.STATE_PIN_TIMEOUT, "超时");		    		
    			break;
    		}
    		case -3046:
    		{
    			mPinListener.onError(ERR_STATE.STATE_PIN_BYPASS, "跳过PIN输入");		
    			
    			break;
    		}
    		default:
    		{
    			tips = "PIN输入失败,返回码:";
    			tips +=  pinRet;
    			mPinListener.onError(ERR_STATE.STATE_PIN_FAIL, tips);	    			
    			break;
    		}
    		
    		}
        
    	}
	}		
	/**
	 * Same flow as MposPinTask, but entry goes through mArqEncryption.commPinInput with a key
	 * index and the caller's parameter bytes.
	 */
	private class MposPinTaskII extends AsyncTask<String, Integer, Drawable[]> {
		int mX;
		int mY;
		String mPan;
	    byte mParam[];
	    int mType = 1;
	    /**
	     * Both mType and mIndex stay at 1 when the four-argument constructor is used.
	     */
	    int mIndex = 1;
		public MposPinTaskII(int x, int y, int index, int type, String pan, byte[] param)
		{
			super();
			mX = x;
			mY = y;
			mPan = pan;
			mIndex = index;
			mType = type;		
			mParam = param;
		}
		public MposPinTaskII(int x, int y, String pan, byte[] param)
		{
			super();
			mX = x;
			mY = y;
			mPan = pan;
			mParam = param;
		}
        @Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    	}
    	byte[] pin = new byte[8];
    	int pinRet = 0;
    	@Override
    	protected Drawable[] doInBackground(String... params) {
		    PinInput_II pinInput = new PinInput_II();
		    pinInput.setX(mX);
		    pinInput.setY(mY);
		    pinInput.setTimeOutS(60);
		    pinInput.setType(mType);
		    pinInput.setPan(mPan);		 
		    // The parameter length is taken from the array itself, so the block length always
		    // matches the bytes sent.
		    pinRet = mArqEncryption.commPinInput(mIndex, pinInput, mParam.length, mParam, pin);	
    		return null; 
    	}

    	@Override
    	protected void onProgressUpdate(Integer... values) {
    		super.onProgressUpdate(values);
    	}
    	
    	@Override
    	protected void onPostExecute(Drawable[] result) {
    		String tips = null;
    		// Maps return codes exactly as MposPinTask does.
    		switch(pinRet)
    		{
    		case 0:
    		{

    			mPinListener.onGetPinData(pin);
    			break;
    		}
    		case -3049:
    		{
    			mPinListener.onError(ERR_STATE.STATE_PIN_QUIT, "取消PIN输入");			
    			break;
    		}
    		case -3048:
    		{
    			mPinListener.onError(ERR_STATE.STATE_PIN_TIMEOUT, "超时");		    		
    			break;
    		}
    		case -3046:
    		{
    			mPinListener.onError(ERR_STATE.STATE_PIN_BYPASS, "跳过PIN输入");		    		
    			break;
    		}
    		default:
    		{
    			tips = "PIN输入失败,返回码:";
    			tips +=  pinRet;
    			mPinListener.onError(ERR_STATE.STATE_PIN_FAIL, tips);		    		
    			
    			break;
    		}
    		
    		}
        
    	}
	}	
}
