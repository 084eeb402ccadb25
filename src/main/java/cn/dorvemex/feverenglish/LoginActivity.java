/*
 * Login screen that checks the phone number and password locally, then logs in with two chained
 * requests through MyUrlConnection, with this activity as the listener for both. mRequestType
 * records which request is pending so onResult knows how to read the reply. A user-center reply
 * saves the user info and starts the app login; a successful app login stores the access token,
 * opens HomeActivity and finishes this screen. Any failure goes through onError, which shows the
 * message and enables the login button again after it was disabled for the requests.
 */
package cn.dorvemex.feverenglish;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.dorvemex.feverenglish.user.UsersUtil;
import cn.dorvemex.http.MyUrlConnection;

import org.json.JSONObject;

/**
 * 用户登录界面，包含用户名，密码输入框和用户注册+忘记密码按钮。
 */
public class LoginActivity extends Activity implements View.OnClickListener, MyUrlConnection.UrlListener, TextView.OnEditorActionListener{

	private EditText mLoginPhoneNumber;
	private EditText mLoginPassword;
	private String mPhoneNumber;
	private String mPassword;
	private Button mLogin;
	/**
	 * Starts as None and is set before each request, so the shared onResult can tell the two
	 * replies apart.
	 */
	private RequestType mRequestType = RequestType.None;
	
	enum RequestType {
		LoginUserCenter, LoginApp, None
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.user_login);
		initView();
	}
	
	private void initView() {
		mLoginPhoneNumber = (EditText) findViewById(R.id.login_phone_number);
		mLoginPassword = (EditText) findViewById(R.id.login_password);
		mLoginPassword.setOnEditorActionListener(this);
		mLogin = (Button) findViewById(R.id.login);
		mLogin.setOnClickListener(this);
		findViewById(R.id.forget_password).setOnClickListener(this);
		findViewById(R.id.user_register).setOnClickListener(this);

		String phoneNumber = UsersUtil.getPhoneNumber(this);
		// A saved phone number is filled in and focus moves to the password; otherwise the
		// keyboard opens on the phone field.
		if(!TextUtils.isEmpty(phoneNumber)){
			mLoginPhoneNumber.setText(phoneNumber);
			mLoginPassword.requestFocus();
			UsersUtil.showSoftInputMethod(this, mLoginPassword);
		}else {
			UsersUtil.showSoftInputMethod(this, mLoginPhoneNumber);
		}
		// The user is marked as not logged in while this screen is shown.
		UsersUtil.setLogin(false);
	}
	
	@Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
    	// On touch down, if UsersUtil says the touch should hide the keyboard, it is hidden and
    	// the event goes through normal Activity dispatch.
    	if(ev.getAction() == MotionEvent.ACTION_DOWN){  
            View v = getCurrentFocus();  
            if (UsersUtil.isShouldHideInput(v, ev)) {  
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
                if(imm != null && imm.isActive()) {  
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);  
                }  
                return super.dispatchTouchEvent(ev); 
            }   
        }  
        // Otherwise the window gets the event first and onTouchEvent runs only if nothing handled
        // it; this is Activity.dispatchTouchEvent without the onUserInteraction call.
        return getWindow().superDispatchTouchEvent(ev) || onTouchEvent(ev);  
    }

	@Override
	protected void onResume() {
		super.onResume();

	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.login:
			login();
			break;
		case R.id.forget_password:
			Intent intent = new Intent();
			// RegisterActivity also handles password reset, chosen by the "action" extra
			// "resetPassword".
			intent.putExtra("action", "resetPassword");
			intent.setClass(LoginActivity.this, RegisterActivity.class);
			startActivity(intent);
			break;
		case R.id.user_register:
			startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
			break;
		default:
			break;
		}
	}
	
	private void login() {
		mPhoneNumber = mLoginPhoneNumber.getText().toString();
		mPassword = mLoginPassword.getText().toString();
		
		// Because of the short-circuit, the password is checked, and its toast shown, only after
		// the number passes.
		if (checkPhoneNumber(mPhoneNumber) && checkPassword(mPassword)) {
			
			mRequestType = RequestType.LoginUserCenter;
			// The button stays disabled until onError enables it again, which blocks duplicate
			// requests.
			mLogin.setEnabled(false);
			MyUrlConnection.getInstance(this).logIn(mPhoneNumber, mPassword, this);
		}
	}
	
	private boolean checkPhoneNumber(String phoneNumber) {
		boolean pass = false;
		// Length is checked before format; e.g. a 10-digit entry gets the length toast, and an
		// 11-digit one goes to UsersUtil.isPhoneNumber.
		if (phoneNumber.length() == 11) {
			boolean isPhone = UsersUtil.isPhoneNumber(phoneNumber);
			if (!isPhone) {
				UsersUtil.showShortToast(this, R.string.phone_number_error);
			} else {
				pass = true;
			}
		} else {
			UsersUtil.showShortToast(this, R.string.phone_number_lenght_error);
		}
		return pass;
	}
	
	private boolean checkPassword(String password) {
		boolean pass = true;
		int result = UsersUtil.checkPassword(password);
		// Any non-zero code fails; codes 1, 2 and 4 have their own toasts, and other non-zero
		// codes fail without a message.
		if (result != 0) {
			if (result == 1) {
				UsersUtil.showShortToast(this, R.string.register_password_empty);
			} else if (result == 4) {
				UsersUtil.showShortToast(this, R.string.register_password_error);
			} else if (result == 2) {
				UsersUtil.showShortToast(this, R.string.register_password_less);
			}
			pass = false;
		}
		return pass;
	}

	@Override
	public void onResult(Object result) {
		JSONObject jsonObject = (JSONObject) result;
		if (mRequestType == RequestType.LoginUserCenter) {
			// User-center replies signal failure with a non-zero errno; a missing errno counts as
			// success.
			if (hasErrorResponse(jsonObject)) {
				String errorInfo = jsonObject.optString("errmsg", "未知错误");
					
				System.out.println("onResult.登录返回信息：" + errorInfo);
				onError(errorInfo);
			} else {
				UsersUtil.saveUserInfo(this, jsonObject);
				mRequestType = RequestType.LoginApp;
				MyUrlConnection.getInstance(this).loginApp(UsersUtil.makeLoginAppParamsFromUserCenter(jsonObject), this);
			}
		} else if (mRequestType == RequestType.LoginApp) {
			// The app login succeeds only when responseNo is 0; a missing field defaults to 1 and
			// fails.
			if (jsonObject.optInt("responseNo", 1) == 0) {
				UsersUtil.updateIntroduction(this, jsonObject);
				UsersUtil.loginSuccess(this, jsonObject);
				Intent intent = new Intent(this, HomeActivity.class);
				startActivity(intent);
				
				// The shared connection receives the stored access token before this screen
				// finishes.
				MyUrlConnection.setAccessToken(UsersUtil.getAccessToken(this));
				finish();
			} else {
				String errorInfo = jsonObject.optString("responseMsg", "未知错误");
				System.out.println("onResult.登录返回信息：" + errorInfo);
				onError(errorInfo);
			}
			
		}
	}

	@Override
	public void onError(String msg) {
		UsersUtil.showShortToast(this, msg);
		mLogin.setEnabled(true);
		System.out.println("onError.登录返回信息：" + msg);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (v.getId() == R.id.login_password) {
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				login();
			}
		}
		// Returns true for every action, so the editor's default handling never runs, even when
		// the action is not Done.
		return true;
	}
	
	private boolean hasErrorResponse(JSONObject jsonObject) {
		int errno = jsonObject.optInt("errno", 0);
		return errno != 0;
	}

}
