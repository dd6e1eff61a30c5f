/*
 * Shows a confirm dialog whose title, message and timeout come from a DialogContent, and reports
 * the outcome to respConfirmDialog as ArqEmvLib.ConfirmRes. The constructor reads the timeout,
 * then initView shows the dialog and starts the countdown. OK sends ENTER, while Cancel, the first
 * back event and expiry of the countdown all send ESC. Each path then calls finish, which stops
 * the timer and dismisses the dialog.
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

public class EmvAffirmDialog {
	private String TAG = "affirmDialog";
	private boolean D = true;

	public static final int RESULT_ENTER = 1;
	public static final int RESULT_ESC = 0;
	public static final int RESULT_TIME_OUT = -1;
	public static String RDP_READ_DATA = "RDP_READ_DATA";
	private int waitTime;

	DialogContent dialogContent;

	private AlertDialog dialog = null;
	CountDownTimer mCountDownTimer;
	Context mContext;

	public EmvAffirmDialog(Context mContext, DialogContent dialogContent) {
		super();
		this.mContext = mContext;
		this.dialogContent = dialogContent;
		// getTimeouts is in seconds; initView multiplies it by 1000 for the timer.
		waitTime = dialogContent.getTimeouts();
		initView();

	}

	public void finish() {
		// Stopping the timer first keeps a later onFinish from sending ESC after the user has
		// already answered.
		mCountDownTimer.cancel();
		if (dialog != null)
			dialog.dismiss();
	}

	protected View initView() {
		this.viewAffirmDialog();
		mCountDownTimer = new CountDownTimer(waitTime * 1000, 100) {
			@Override
			public void onFinish() {
				End(ArqEmvLib.ConfirmRes.ESC);
				finish();
			}

			@Override
			public void onTick(long millisUntilFinished) {

			};
		}.start();
		// Always null; the dialog is its own window, not a returned view.
		return null;
	}

	protected void viewAffirmDialog() {

		dialog = new AlertDialog.Builder(mContext).setTitle(dialogContent.getDialogTitle()).setIcon(android.R.drawable.ic_dialog_info).setMessage(dialogContent.getDialogMsg()).setPositiveButton("确定", new DialogInterface.OnClickListener() {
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
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
					End(ArqEmvLib.ConfirmRes.ESC);
					finish();
				}
				// Returning false lets the dialog still process the key itself after the response
				// has been sent.
				return false;
			}
		}).create();
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.alpha = 0.95f;
		window.setAttributes(lp);
		// Setting the system alert type before show lets the dialog appear over other windows from
		// any Context.
		window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	protected void End(ArqEmvLib.ConfirmRes ret) {
		ArqEmvLib arqEmvLib = new ArqEmvLib(mContext, null);
		arqEmvLib.respConfirmDialog(ret);
	}

}
