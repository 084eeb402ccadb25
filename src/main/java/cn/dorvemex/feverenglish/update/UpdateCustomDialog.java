/*
 * Builds the update dialog's frame from the update_custom_dialog layout: the Builder takes a
 * title, a content view and two buttons with listeners, and create() places the content view and
 * wraps each button's click into its listener with the matching DialogInterface button constant.
 * Unlike TipsDialog, both buttons are always shown and a click does not dismiss the dialog; the
 * listener must do that.
 */
package cn.dorvemex.feverenglish.update;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import cn.dorvemex.feverenglish.R;

/**
 * The update dialog's frame: a title, a content view and two buttons (layout update_custom_dialog).
 */
public class UpdateCustomDialog extends Dialog {

	public UpdateCustomDialog(Context context) {
		super(context);
	}

	public static class Builder {
		private Context context;
		private String title;
		private View contentView;
		private String positiveButtonText;
		private String negativeButtonText;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setContentView(View v) {
			this.contentView = v;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText, DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeButtonText, DialogInterface.OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}

		public UpdateCustomDialog create() {
			final UpdateCustomDialog dialog = new UpdateCustomDialog(context);
			// Requested before setContentView below, as a window feature must be set before
			// content is added.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// The title and content view are set right after inflating; the content view is added
			// at full width and wrap-content height, so it fills the frame across and grows down
			// with its text.
			View layout = LayoutInflater.from(context).inflate(R.layout.update_custom_dialog, null);
			((TextView) layout.findViewById(R.id.update_custom_title)).setText(title);
			((ViewGroup) layout.findViewById(R.id.update_custom_content)).addView(contentView,
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			Button positive = (Button) layout.findViewById(R.id.update_custom_positive);
			positive.setText(positiveButtonText);
			positive.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Both listeners are called without a null check, so each button must be given
					// one before create().
					positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				}
			});
			Button negative = (Button) layout.findViewById(R.id.update_custom_negative);
			negative.setText(negativeButtonText);
			negative.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
				}
			});
			dialog.setContentView(layout);
			return dialog;
		}
	}
}
