/*
 * Builds and shows a system-level single-choice dialog at construction, then starts a countdown.
 * Whichever comes first (OK, Cancel, the back key or the timer) calls End with an index and then
 * finish. End maps that index onto ArqEmvLib.AccountSelRes and passes it to respAccountSelect.
 * finish stops the timer and dismisses the dialog, so a later timeout does not send a second
 * response.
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

/**
 * Shows an account-type choice and reports it through respAccountSelect. It reports cancel and
 * closes by itself once the timeout in seconds runs out.
 */
public class EmvAcctypeSel {
	private static final String TAG = "acctypeSelActivity";
	private static final boolean D = true;

	public static String RDP_READ_DATA = "RDP_READ_DATA";
	// ~~~~~~~~~~~~~~~~~~Constants~~~~~~~~~~~~~~~~~~~~
	public static final int RESULT_ESC = 0;
	public static final int RESULT_TIME_OUT = -1;
	private AlertDialog dialog = null;
	CountDownTimer mCountDownTimer;
	Context mContext;

	public EmvAcctypeSel(Context mContext, final int timeout) {
		super();
		this.mContext = mContext;
		this.viewAcctypeSel();
		// timeout is in seconds, so 30 gives a 30000 ms countdown; the 100 ms tick interval only
		// drives the empty onTick.
		mCountDownTimer = new CountDownTimer(timeout * 1000, 100) {
			@Override
			public void onFinish() {
				// A timeout is reported the same way as Cancel, as AccountSelRes.CANCEL.
				End(RESULT_ESC);
				finish();
			}

			@Override
			public void onTick(long millisUntilFinished) {

			};
		}.start();
	}

	

	
	public void finish() {
		// Cancelling first keeps onFinish from firing after the user has already chosen.
		mCountDownTimer.cancel();
		if (dialog != null)
			dialog.dismiss();
	}



	// 1-based account type; 0 is reserved for cancel
	private int acctypeSel = 1;

	protected void viewAcctypeSel() {
		dialog = new AlertDialog.Builder(mContext).setTitle("账户选择").setIcon(android.R.drawable.ic_dialog_info)
				.setSingleChoiceItems(new String[] { "Default", "Savings", "Cheque/debit", "Credit" }, 0, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is 0-based, and adding 1 skips the cancel slot. Picking Savings
						// (which 1) stores 2, which End maps to AccountSelRes.Savings.
						acctypeSel = which + 1;
					}
				}).setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						End(acctypeSel);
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
						// Only the first back event is handled, so holding the key does not send
						// repeated cancel responses. Returning false leaves the event to the
						// dialog's own back handling.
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
		// The system alert window type lets the dialog appear from a non-activity Context, and it
		// has to be set before show.
		window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		// Keeps a tap outside the dialog from closing it without any response being sent.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	protected void End(int ret) {
		// The array position equals the int passed in: 0 is CANCEL, 1 is Default, up to 4 for
		// Credit. Any other value throws ArrayIndexOutOfBoundsException.
		ArqEmvLib.AccountSelRes[] account = new ArqEmvLib.AccountSelRes[] { ArqEmvLib.AccountSelRes.CANCEL, ArqEmvLib.AccountSelRes.Default,
				ArqEmvLib.AccountSelRes.Savings, ArqEmvLib.AccountSelRes.Cheque_Debit, ArqEmvLib.AccountSelRes.Credit };
		// A new library instance is built for each response.
		ArqEmvLib arqEmvLib = new ArqEmvLib(mContext, null);
		arqEmvLib.respAccountSelect(account[ret]);
	}
}
