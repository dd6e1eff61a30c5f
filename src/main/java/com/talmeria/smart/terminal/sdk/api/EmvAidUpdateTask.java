package com.talmeria.smart.terminal.sdk.api;

import android.os.Handler;
import android.witsi.arq.ArqEmvFile;

/**
 * Sends each hex AID entry in turn and stops at the first negative return. Callbacks are posted to
 * mHandler.
 */
public class EmvAidUpdateTask implements Runnable{
	WtCallback.WtEmvParamUpdate mListener;
	String[]mList;
	ArqEmvFile mArqEmvFile;
	Handler mHandler;
	WtCallback.WtEmvParamUpdateErrResult result;
	int index;
	public EmvAidUpdateTask(WtCallback.WtEmvParamUpdate _listener, ArqEmvFile _arqEmvFile, String[] aidlist,Handler mHandler){
		mArqEmvFile = _arqEmvFile;
		mList = aidlist;
		this.mHandler = mHandler;
		mListener = _listener;
	}
	@Override
	public void run() {
		byte[] data;
		// A null or empty list reports success without updating anything.
		if(mList!=null&&mList.length>0){
			for(index = 0; index<mList.length; index++){
				data = utils.hexStr2HexByte(mList[index]);
				int ret = mArqEmvFile.emvAidUpdate(data, data == null ? 0 : data.length);
				
				if(ret<0) {
					if (-3 == ret) { // EMV LIB LOAD ERR
						result = WtCallback.WtEmvParamUpdateErrResult.EMV_LIB_LOAD_FAIL;
					} else if (-4 == ret) { // EMV文件操作错误
						result = WtCallback.WtEmvParamUpdateErrResult.EMV_FILE_OPER_FAIL;
					} else if (-5 == ret) { // EMV参数解析错误,参数格式不正确
						result = WtCallback.WtEmvParamUpdateErrResult.EMV_PARAM_PARSE_FAIL;
					} else if (-6 == ret) { // EMV 缺少应用参数必备元素
						result = WtCallback.WtEmvParamUpdateErrResult.EMV_MUST_ELEM_MISS;
					}
					mHandler.post(new Runnable(){
						@Override
						public void run() {
							// index is read when the post runs, but run returns right after posting,
							// so it still holds the zero-based index of the failed entry.
							mListener.onErr(result, index);
						}
					});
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
