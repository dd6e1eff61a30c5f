/*
 * Handles an issuer referral in two steps and reports the result to respReferBank as IssReqRes.
 * initView first shows a dialog with the PAN from IssRefContent, then starts one countdown that
 * covers both steps. OK on the first dialog sends nothing yet; it opens viewSelTransRet, where the
 * user chooses offline approve or offline decline, and OK there sends ACCEPT or DENIAL. Cancel,
 * the first back event or the timer at either step sends CANCEL. Every responding path calls
 * finish to stop the timer and dismiss whichever dialog is current.
 */
package com.talmeria.smart.terminal.sdk.emvDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.witsi.arq.ArqEmvLib;
import android.witsi.arq.IssRefContent;

public class EmvIssRef {
	private String TAG = "IssRefActivity";
	private boolean D = true;

	public static String RDP_READ_DATA = "RDP_READ_DATA";
	// ~~~~~~~~~~~~~~~~~~Constants~~~~~~~~~~~~~~~~~~~~
	public static final String PAN = "pan";
	public static final int RESULT_TIME_OUT = -1;
	public static final int RESULT_ENTER = 1;
	public static final int RESULT_ESC = 0;
	private IssRefContent content;
	private AlertDialog dialog = null;
	CountDownTimer mCountDownTimer;
	Context mContext;

	public EmvIssRef(Context mContext, IssRefContent content) {
		super();
		this.mContext = mContext;
		this.content = content;
		this.initView();
	}

	
	public void finish() {
		mCountDownTimer.cancel();
		if (dialog != null)
			dialog.dismiss();
	}

	

	protected View initView() {
		this.viewIssRef();
		// getTimeouts is in seconds. A value of 60 gives 60000 ms for the PAN screen and the
		// choice screen together, since this single timer is not restarted.
		mCountDownTimer = new CountDownTimer(content.getTimeouts() * 1000, 100) {
			@Override
			public void onFinish() {
				// A timeout counts as cancel.
				End(ArqEmvLib.IssReqRes.CANCEL);
				finish();
			}

			@Override
			public void onTick(long millisUntilFinished) {

			};
		}.start();
		return null;
	}

	protected void viewIssRef() {
		// The message is a fixed label followed by getPan().
		dialog = new AlertDialog.Builder(mContext).setTitle("请联系你的银行").setIcon(android.R.drawable.ic_dialog_info).setMessage("应用主帐号:" + content.getPan()).setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// No response and no finish here. The dialog's default button handling closes this
				// first dialog, and the timer keeps running into the second step.
				viewSelTransRet();
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				End(ArqEmvLib.IssReqRes.CANCEL);
				finish();
			}
		}).setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Only the first back event responds, so a held key sends one CANCEL; returning
				// false leaves the key to the dialog.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
					End(ArqEmvLib.IssReqRes.CANCEL);
					finish();
				}
				return false;
			}
		}).create();
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.alpha = 0.95f;
		window.setAttributes(lp);
		// Set before show so the first dialog can appear from a non-activity Context.
		window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	// Index of the chosen offline result: 0 approve, 1 decline
	private int mWhich = 0;

	protected void viewSelTransRet() {

		// This second dialog takes the first one's place in the dialog field, so finish() dismisses
		// it. It preselects item 0, matching the initial mWhich.
		dialog = new AlertDialog.Builder(mContext).setTitle("请选择").setIcon(android.R.drawable.ic_dialog_info).setSingleChoiceItems(new String[] { "脱机批准", "脱机拒绝" }, 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (D)
					Log.e(TAG, "which  = " + which);
				mWhich = which;
			}
		}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// mWhich 0 maps to ACCEPT and 1 maps to DENIAL, following the order of the list
				// items.
				ArqEmvLib.IssReqRes[] res = new ArqEmvLib.IssReqRes[] { ArqEmvLib.IssReqRes.ACCEPT, ArqEmvLib.IssReqRes.DENIAL };
				End(res[mWhich]);
				finish();
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				End(ArqEmvLib.IssReqRes.CANCEL);
				finish();
			}
		}).setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Back on the second step is also CANCEL, not a choice between approve and
				// decline.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
					End(ArqEmvLib.IssReqRes.CANCEL);
					finish();
				}
				return false;
			}
		}).show();
		// show() has already put this dialog on screen, so outside taps are blocked from this
		// point on.
		dialog.setCanceledOnTouchOutside(false);
	}
	
	/**
	 * Not called by either dialog; it has no repeat-count check, so each back event passed in
	 * sends CANCEL, and it always returns false.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (D) {
			Log.e(TAG, "+++ onKeyDown +++:" + keyCode);
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			End(ArqEmvLib.IssReqRes.CANCEL);
			finish();
		}

		return false;
	}

	protected void End(ArqEmvLib.IssReqRes ret) {
		ArqEmvLib arqEmvLib = new ArqEmvLib(mContext, null);
		// Each response uses a new ArqEmvLib instance.
		arqEmvLib.respReferBank(ret);
	}
}
