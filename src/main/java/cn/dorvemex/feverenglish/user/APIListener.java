/*
 * Callback contract for account API results: an invalid token, an error, or a result.
 */
package cn.dorvemex.feverenglish.user;

public interface APIListener {

	public void onTokenInValide();

	public void onError(Object obj);

	public void onResult(Object obj);

}
