/*
 * Lets the user pick one application from a CandidateList and reports a 1-based choice to
 * respAppListSelect, with 0 standing for cancel. initData stores the list, chooses the title and
 * starts the countdown before viewCandidateSel builds and shows the dialog, so the timer is
 * already running while the dialog is created. OK sends the highlighted index plus one. Cancel,
 * the first back event and a timeout send 0, and finish then stops the timer and dismisses the
 * dialog.
 */
package com.talmeria.smart.terminal.sdk.emvDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.witsi.arq.ArqEmvLib;
import android.witsi.arq.CandidateList;

public class EmvCandidateSel {
	private static final String TAG = "acctypeSelActivity";
	private static final boolean D = true;

	public static String RDP_READ_DATA = "RDP_READ_DATA";
	// ~~~~~~~~~~~~~~~~~~Constants~~~~~~~~~~~~~~~~~~~~
	public static final int RESULT_ESC = 0;
	public static final int RESULT_TIME_OUT = -1;
	CountDownTimer mCountDownTimer;
	Context mContext;
	private CandidateList candidateList;

	private AlertDialog dialog = null;

	private String title;

	public EmvCandidateSel(Context mContext, CandidateList candidateList) {
		super();
		this.mContext = mContext;
		initData(candidateList);
		this.viewCandidateSel();
	}

	public void initData(CandidateList candidateList) {
		this.candidateList = candidateList;
		// A positive getOperTimes selects the choose-again title; zero or below gets the plain
		// one.
		if (candidateList.getOperTimes() > 0) {
			title = "请重新选择应用";
		} else {
			title = "请选择应用";
		}

		// getTimeOuts is in seconds, so 60 gives a 60000 ms countdown.
		mCountDownTimer = new CountDownTimer(candidateList.getTimeOuts() * 1000, 100) {
			@Override
			public void onFinish() {
				End(RESULT_ESC);
				finish();
			}

			@Override
			public void onTick(long millisUntilFinished) {

			};
		}.start();

	}

	/**
	 * 0-based position of the highlighted item; it starts at 0 to match the preselected first row.
	 */
	private int Sel = 0;

	protected void viewCandidateSel() {
		dialog = new AlertDialog.Builder(mContext).setTitle(title).setIcon(android.R.drawable.ic_dialog_info).setSingleChoiceItems(candidateList.getCandidateList(), 0, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Sel = which;
			}
		}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Adding 1 makes the response 1-based and keeps 0 free for cancel, so the third
				// entry (Sel 2) is sent as 3.
				End(Sel + 1);
				finish();
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				End(RESULT_ESC);
				finish();
			}
		}).setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Only the first back event responds, so holding the key does not send several
				// cancels; returning false leaves the key to the dialog.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
					End(RESULT_ESC);
					finish();
				}
				return false;
			}
		}).create();
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.alpha = 0.95f;
		window.setAttributes(lp);
		// Must be set before show so the dialog can be shown from a non-activity Context.
		window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	public void finish() {
		mCountDownTimer.cancel();
		if (dialog != null)
			dialog.dismiss();
	}

	protected void End(int ret) {
		// Each response uses a new ArqEmvLib instance and passes the raw int, with 0 for cancel.
		ArqEmvLib arqEmvLib = new ArqEmvLib(mContext, null);
		arqEmvLib.respAppListSelect(ret);
	}
}
