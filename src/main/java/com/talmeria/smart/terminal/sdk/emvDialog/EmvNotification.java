/*
 * Shows an information prompt whose title, message and timeout come from a DialogContent, and
 * acknowledges it through respDisplayPromptDialog, which carries no result. The constructor reads
 * the timeout and calls initView, which shows the dialog and then starts the countdown. The single
 * OK button, the first back event and timer expiry all end the same way: End sends the
 * acknowledgement, and finish stops the timer and dismisses the dialog.
 */
package com.talmeria.smart.terminal.sdk.emvDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.witsi.arq.ArqEmvLib;
import android.witsi.arq.DialogContent;

public class EmvNotification {
	private String TAG = "notificationActivity";
	private boolean D = true;

	public static String RDP_READ_DATA = "RDP_READ_DATA";
	// ~~~~~~~~~~~~~~~~~~Constants~~~~~~~~~~~~~~~~~~~~
	public static final int RESULT_TIME_OUT = -1;
	private int waitTime;
	DialogContent dialogContent;
	private AlertDialog dialog = null;
	CountDownTimer mCountDownTimer;
	Context mContext;

	public EmvNotification(Context mContext, DialogContent dialogContent) {
		super();
		this.mContext = mContext;
		this.dialogContent = dialogContent;
		// In seconds; initView turns a value of 10 into a 10000 ms countdown.
		waitTime = dialogContent.getTimeouts();
		initView();

	}

	

	public void finish() {
		// Cancelling first keeps the timer from sending a second acknowledgement after OK or back.
		mCountDownTimer.cancel();
		if (dialog != null)
			dialog.dismiss();
	}

	

	protected View initView() {
		this.viewNotification();
		mCountDownTimer = new CountDownTimer(waitTime * 1000, 100) {
			@Override
			public void onFinish() {
				// Expiry is acknowledged exactly like OK, since the prompt has no negative
				// outcome.
				End();
				finish();
			}

			@Override
			public void onTick(long millisUntilFinished) {

			};
		}.start();
		return null;
	}

	protected void viewNotification() {
		// There is only a positive button, so there is no separate cancel path.
		dialog = new AlertDialog.Builder(mContext).setTitle(dialogContent.getDialogTitle()).setIcon(android.R.drawable.ic_dialog_info).setMessage(dialogContent.getDialogMsg())
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				End();
				finish();
			}
		}).setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Only the first back event acknowledges the prompt; returning false leaves the
				// key to the dialog.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
					End();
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
		// Stops an outside tap from closing the prompt without the acknowledgement being sent.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	protected void End() {
		ArqEmvLib arqEmvLib = new ArqEmvLib(mContext, null);
		arqEmvLib.respDisplayPromptDialog();
	}
}
