/*
 * Callback pair a share call uses to report failure or success.
 */
package cn.zallavel.share;

public interface OnShareListener {
	public abstract void onFail();
	public abstract void onSuccess();
}
