/*
 * Shows a non-cancelable progress dialog while a target is saved. onCreateDialog builds the
 * ProgressDialog, and onStart sets the started flag and passes the dialog to the optional show
 * listener. onStop clears the flag, so isStarted follows the fragment's start and stop.
 */
package com.app.grismobileagent;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class TargetSaveProgressDialog extends DialogFragment {

	private ProgressDialog mProgressDialog = null;
	private DialogInterface.OnShowListener mOnShowListener;
	private boolean mIsStarted = false;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setCancelable(false);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setMessage("Пожалуйста подождите");
		mProgressDialog.setTitle("Сохранение задачи");

		return mProgressDialog;
	}

	/**
	 * The listener is called only at the next onStart, so setting it after the fragment has
	 * started has no effect until it starts again.
	 */
	public void setOnShowListener(DialogInterface.OnShowListener listener) {
		mOnShowListener = listener;
	}

	@Override
	public void onStart() {
		super.onStart();

		mIsStarted = true;

		if (mOnShowListener != null) {
			mOnShowListener.onShow(mProgressDialog);
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		mIsStarted = false;

	}

	public boolean isStarted() {
		return mIsStarted;
	}

}
