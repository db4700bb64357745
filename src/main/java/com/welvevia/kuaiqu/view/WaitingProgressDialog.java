/*
 * Builds, without showing, a cancelable waiting dialog with an animated image and a
 * caller-supplied message, styled with the waiting_dialog theme.
 */
package com.welvevia.kuaiqu.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvolin.caijiandashi.R;

public class WaitingProgressDialog {

	public static Dialog createWaitingProgressDialog(Context context,
			String text) {
		View view = LayoutInflater.from(context).inflate(R.layout.waiting_progress_dialog, null);
		LinearLayout layout = (LinearLayout) view.findViewById(R.id.dialog_view);
		ImageView img = (ImageView) view.findViewById(R.id.img);
		TextView tipTextView = (TextView) view.findViewById(R.id.tipTextView);
		// The animation starts at build time, so it is already running when the caller shows the
		// dialog.
		img.startAnimation(AnimationUtils.loadAnimation(context, R.anim.waiting_progress_background));
		tipTextView.setText(text);
		Dialog loadingDialog = new Dialog(context, R.style.waiting_dialog);
		// The back key can dismiss it.
		loadingDialog.setCancelable(true);

		// The content is dialog_view, sized to fill the dialog window.
		loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		return loadingDialog;
	}
}
