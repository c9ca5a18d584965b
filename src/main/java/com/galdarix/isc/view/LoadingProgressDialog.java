/*
 * Builds a centred, themed loading dialog that runs a frame animation on gaining window focus and
 * lets callers set its message. onWindowFocusChanged starts the animation only after createDialog
 * has filled the static field.
 */
package com.galdarix.isc.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdarix.ics.R;

public class LoadingProgressDialog extends Dialog {
	/**
	 * Only the one-argument constructor sets this field.
	 */
	private Context context = null;
	/**
	 * Shared by every instance; createDialog replaces it, and setTitile returns it.
	 */
	private static LoadingProgressDialog customProgressDialog = null;

	public LoadingProgressDialog(Context context) {
		super(context);
		this.context = context;
	}

	public LoadingProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public static LoadingProgressDialog createDialog(Context context) {
		customProgressDialog = new LoadingProgressDialog(context,
				R.style.animation_dialog);
		customProgressDialog.setContentView(R.layout.animation_dialog_layout);
		customProgressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		customProgressDialog.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// && binds tighter than ||, so search is always consumed and back is consumed when
				// its repeat count is 0; returning true skips default handling such as cancelling
				// on back.
				if (keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) { 
					return true;
				}
				return false;
			}
		});
		return customProgressDialog;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (customProgressDialog != null) {
			ImageView imageView = (ImageView) findViewById(R.id.progress_dialog_icon);
			AnimationDrawable animationDrawable = (AnimationDrawable) imageView
					.getBackground();
			animationDrawable.start();
		}
	}

	/**
	 * Ignores its argument and returns the shared instance.
	 */
	public LoadingProgressDialog setTitile(String strTitle) {
		return customProgressDialog;
	}
	
	public LoadingProgressDialog setMessage(String strMessage) {
		TextView tvMsg=(TextView) findViewById(R.id.progress_dialog_msg);

		if (tvMsg != null) {
			tvMsg.setText(strMessage);
		}

		return this;
	}
}
