/*
 * Names of the request headers and form parameters that Sms and User put into their maps before
 * calling HttpRequest.
 */
package cn.dorvemex.feverenglish.user;

public class HttpParams {

	/**
	 * getUserInfo, changePassword and uploadUserAvatar send this as a header, while logout uses
	 * USER_ID_KEY instead.
	 */
	public static final String USER_ID_HEAD_KEY = "huid"; 

	public static final String OLD_PASSWORD_KEY = "oldPwd"; 
	public static final String NEW_PASSWORD_KEY = "newPwd"; 
	
	public static final String OLD_PHONE_NUMBER_KEY = "pnum";
	public static final String NEW_PHONE_NUMBER_KEY = "newPhone"; 
	
	public static final String PASSWORD_KEY = "pwd";
	
	public static final String IDENTIFY_KEY = "num";
	
	public static final String PACKAGE_NAME_KEY = "pkg";
	public static final String PHONE_NUMBER_KEY = "mobilePhoneNumber";
	
	public static final String USER_ID_KEY = "uid";
	public static final String SIGN_KEY = "sign";
	
}
