/*
 * Wraps a platform AlertDialog.Builder behind setters that each return this, so calls chain; the
 * back button becomes the dialog's negative button and the confirm button its positive one.
 */
package com.welvevia.kuaiqu.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A plain message dialog with a back button and an optional confirm button.
 */
public class AppQuitDialog {

	public static class Builder {
		private AlertDialog.Builder builder;

		public Builder(Context context) {
			builder = new AlertDialog.Builder(context);
		}

		public Builder setTitle(String title) {
			builder.setTitle(title);
			return this;
		}

		public Builder setMessage(String message) {
			builder.setMessage(message);
			return this;
		}

		public Builder setBackButton(String text, DialogInterface.OnClickListener listener) {
			builder.setNegativeButton(text, listener);
			return this;
		}

		public Builder setConfirmButton(String text, DialogInterface.OnClickListener listener) {
			builder.setPositiveButton(text, listener);
			return this;
		}

		public AlertDialog create() {
			return builder.create();
		}

		/**
		 * Builds the same dialog as create, from whatever was set so far.
		 */
		public AlertDialog createQuitDialog() {
			return builder.create();
		}
	}
}
