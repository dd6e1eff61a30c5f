/*
 * Loads CAPK entries into the EMV file on a worker thread and reports back through the Handler.
 * Each hex string is converted to bytes and passed to emvCapkUpdate in list order. The first
 * negative return stops the loop and posts onErr with the mapped result and index. A null or empty
 * list, or a full pass, posts onSucc.
 */
package com.talmeria.smart.terminal.sdk.api;

import android.os.Handler;
import android.witsi.arq.ArqEmvFile;

public class EmvCapkUpdateTask implements Runnable {
	
	WtCallback.WtEmvParamUpdate mListener;
	String[] mList;
	ArqEmvFile mArqEmvFile;
	Handler mHandler;
	int index;
	WtCallback.WtEmvParamUpdateErrResult result;

	public EmvCapkUpdateTask(WtCallback.WtEmvParamUpdate _listener, ArqEmvFile _arqEmvFile, String[] capkList,Handler mHandler) {
		mArqEmvFile = _arqEmvFile;
		mList = capkList;
		this.mHandler = mHandler;
		mListener = _listener;
	}

	@Override
	public void run() {
		byte[] data;
		if(mList!=null&&mList.length>0){
			for(index = 0; index<mList.length; index++){
				data = utils.hexStr2HexByte(mList[index]);
				int ret = mArqEmvFile.emvCapkUpdate(data, data == null ? 0 : data.length);
				
				// Codes -3, -4 and -5 each map to their own error result.
				if(ret<0) {
					if (-3 == ret) { // EMV LIB LOAD ERR
						result = WtCallback.WtEmvParamUpdateErrResult.EMV_LIB_LOAD_FAIL;
					} else if (-4 == ret) { // EMV文件操作错误
						result = WtCallback.WtEmvParamUpdateErrResult.EMV_FILE_OPER_FAIL;
					} else if (-5 == ret) { // EMV参数解析错误,参数格式不正确
						result = WtCallback.WtEmvParamUpdateErrResult.EMV_PARAM_PARSE_FAIL;
					}
					mHandler.post(new Runnable(){
						@Override
						public void run() {
							// index still names the failing entry (zero-based) because the loop has already
							// exited.
							mListener.onErr(result, index);
						}
					});
					// Returning here skips the remaining entries and the onSucc post.
					return ;
				}
			}
		}
		mHandler.post(new Runnable(){
			@Override
			public void run() {
				mListener.onSucc();
			}
		});
	}

}
