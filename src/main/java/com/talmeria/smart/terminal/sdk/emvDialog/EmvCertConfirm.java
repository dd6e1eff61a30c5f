/*
 * Shows a certificate type and number for confirmation and reports ConfirmRes ENTER or ESC to
 * respCredentialsConfirm. The constructor stores the CertConfirmContent and calls initView, which
 * shows the dialog and then starts a countdown from getTimeOut seconds. Every exit (OK, Cancel,
 * back key or timeout) sends a response and then calls finish, which stops the timer and dismisses
 * the dialog. onKeyDown offers the same back-key handling to a caller that forwards key events.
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
import android.witsi.arq.CertConfirmContent;

public class EmvCertConfirm {
	private String TAG = "affirmDialog";
	private boolean D = true;

	public static final int RESULT_ENTER = 1;
	public static final int RESULT_ESC = 0;
	public static final int RESULT_TIME_OUT = -1;
	public static String RDP_READ_DATA = "RDP_READ_DATA";

	private CertConfirmContent content;
	private AlertDialog dialog = null;
	CountDownTimer mCountDownTimer;
	Context mContext;

	public EmvCertConfirm(Context mContext, CertConfirmContent content) {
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
		this.viewAffirmDialog();
		// The timer is created after the dialog is shown; the timeout is in seconds, so 45 becomes
		// 45000 ms.
		mCountDownTimer = new CountDownTimer(content.getTimeOut() * 1000, 100) {
			@Override
			public void onFinish() {
				// Expiry is answered with ESC, the same as Cancel.
				End(ArqEmvLib.ConfirmRes.ESC);
				finish();
			}

			@Override
			public void onTick(long millisUntilFinished) {

			};
		}.start();
		return null;
	}

	protected void viewAffirmDialog() {

		// The message is the type and number joined by a colon, so type "A" with number "123"
		// reads "A:123".
		dialog = new AlertDialog.Builder(mContext).setTitle("证件确认").setIcon(android.R.drawable.ic_dialog_info).setMessage(content.getCertType() + ":" + content.getCertNo())

		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				End(ArqEmvLib.ConfirmRes.ENTER);
				finish();
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				End(ArqEmvLib.ConfirmRes.ESC);
				finish();
			}
		}).setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Only the first back event responds; returning false still lets the dialog handle
				// the key.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
					End(ArqEmvLib.ConfirmRes.ESC);
					finish();
				}
				return false;
			}
		}).create();
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.alpha = 0.95f;
		window.setAttributes(lp);
		window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		// Stops an outside tap from closing the dialog without a response.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Not called by the dialog itself. Unlike the dialog's key listener it has no repeat-count
	 * check, so every back event passed in sends ESC. It logs each key code when D is set and
	 * returns false in every case.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (D) {
			Log.e(TAG, "+++ onKeyDown +++:" + keyCode);
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			End(ArqEmvLib.ConfirmRes.ESC);
			finish();
		}

		return false;
	}

	protected void End(ArqEmvLib.ConfirmRes ret) {
		ArqEmvLib arqEmvLib = new ArqEmvLib(mContext, null);
		// Each response uses a new ArqEmvLib instance.
		arqEmvLib.respCredentialsConfirm(ret);
	}

}
