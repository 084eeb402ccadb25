/*
 * Builds a title-less dialog from the tips_dialog layout, showing only the parts that were set.
 * The Builder collects the message, image, content view, button texts and listeners; create()
 * inflates the layout, makes each set part visible, wires both buttons so a click runs its
 * listener and then dismisses, and applies the outside-touch setting. Each create() call makes a
 * new dialog.
 */
package cn.dorvemex.feverenglish.tips;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.dorvemex.feverenglish.R;

/**
 * The dialog behind Tips: a message, an image, up to two buttons or a custom content view.
 */
public class TipsDialog extends Dialog {

	public TipsDialog(Context context) {
		super(context);
		// Must come before any content is set on the window, which create() does after
		// construction.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	public static class Builder {
		private Context mContext;
		private String mMessage;
		/**
		 * 0 means no image, since create() only shows the image for a non-zero resource id.
		 */
		private int mImageRes = 0;
		private String mPositiveText;
		private String mNegativeText;
		private DialogInterface.OnClickListener mPositiveListener;
		private DialogInterface.OnClickListener mNegativeListener;
		/**
		 * Defaults to false, so a touch outside does not close the dialog unless asked.
		 */
		private boolean mCancelTouchOutside = false;
		private View mContentView;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setMessage(String message) {
			mMessage = message;
			return this;
		}

		public Builder setImage(int resId) {
			mImageRes = resId;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			mPositiveText = text;
			mPositiveListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			mNegativeText = text;
			mNegativeListener = listener;
			return this;
		}

		public Builder setcancelTouchOutside(boolean cancel) {
			mCancelTouchOutside = cancel;
			return this;
		}

		public Builder setContentView(View view) {
			mContentView = view;
			return this;
		}

		public TipsDialog create() {
			final TipsDialog dialog = new TipsDialog(mContext);
			View layout = LayoutInflater.from(mContext).inflate(R.layout.tips_dialog, null);
			// Only parts that were set are touched; the rest keep the visibility the layout gives
			// them.
			if (mMessage != null) {
				TextView message = (TextView) layout.findViewById(R.id.tips_message);
				message.setText(mMessage);
				message.setVisibility(View.VISIBLE);
			}
			if (mImageRes != 0) {
				ImageView image = (ImageView) layout.findViewById(R.id.tips_image);
				image.setImageResource(mImageRes);
				image.setVisibility(View.VISIBLE);
			}
			if (mContentView != null) {
				ViewGroup content = (ViewGroup) layout.findViewById(R.id.tips_content);
				// A view can have only one parent, so a second create() with the same content view
				// fails when adding it again.
				content.addView(mContentView);
				content.setVisibility(View.VISIBLE);
			}
			setButton(dialog, (Button) layout.findViewById(R.id.tips_positive), mPositiveText, mPositiveListener,
					DialogInterface.BUTTON_POSITIVE);
			setButton(dialog, (Button) layout.findViewById(R.id.tips_negative), mNegativeText, mNegativeListener,
					DialogInterface.BUTTON_NEGATIVE);
			dialog.setContentView(layout);
			dialog.setCanceledOnTouchOutside(mCancelTouchOutside);
			return dialog;
		}

		// 点击后执行监听并关闭对话框
		private void setButton(final TipsDialog dialog, Button button, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			// A null text leaves that button untouched, so with only a positive button set, only
			// that button is shown.
			if (text == null) {
				return;
			}
			button.setText(text);
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener may be null; the dialog is dismissed either way, after the
					// listener has run.
					if (listener != null) {
						listener.onClick(dialog, which);
					}
					dialog.dismiss();
				}
			});
		}
	}
}
