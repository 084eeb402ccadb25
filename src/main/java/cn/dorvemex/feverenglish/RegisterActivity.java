/*
 * Runs a phone-number screen that registers new users, logs in numbers already registered, resets
 * passwords, or binds a new number. The mode comes from the "action" intent extra or from the
 * server's answer. Three layouts (phone, verification code, password) take turns being shown. Each
 * network call goes through the MyUrlConnection singleton with this activity as listener, and
 * mRequestType is set before the call so onResult and onError know which reply they are handling;
 * many replies start the next request. A Handler counts down once per second until a new code may
 * be requested.
 */
package cn.dorvemex.feverenglish;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import cn.dorvemex.feverenglish.user.UsersUtil;
import cn.dorvemex.http.MyUrlConnection;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * One instance handles every view click, keyboard action and server reply, so all of them share
 * the fields below.
 */
public class RegisterActivity extends Activity implements View.OnClickListener,
		TextView.OnEditorActionListener, MyUrlConnection.UrlListener {
	private ImageView mGetIdentifyCode;
	private EditText mIdentifyCode;
	private TextView mIdentifyCodeTip;
	private ImageView mRegisterImage;
	private EditText mResgisterPhoneNumber;
	private TextView mForgetPassword;
	private EditText mRegisterPassword;
	private Button mRegisterFinish;
	private Button mGotoInputPassword;
	/**
	 * Seconds left before a code may be requested again; the handler counts it down and puts it
	 * back to 60 once it drops below zero.
	 */
	private int mCountdown = 60;
	private final static int CONUNT_DOWN_MSG = 1;
	/**
	 * Serial from the last code request's reply; it is sent back with the typed code when
	 * registering, resetting or binding.
	 */
	private String mSerial;
	/**
	 * Tag for the request in flight. Only one is held at a time, so starting a request changes how
	 * the reply to any earlier one is handled.
	 */
	enum RequestType {
		IdentifyCode, ResetPassword, Register, ValidPhoneNumber, Login, LoginUserCenter, LoginApp, LoginAfterResetPassword, BindPhoneNumber, None
	}
	private boolean isResetPassword = false;
	private boolean isBindPhoneNumber = false;
	/**
	 * None has no branch in responseResult, so a reply arriving under it is ignored; responseError
	 * only shows the toast.
	 */
	private RequestType mRequestType = RequestType.None;
	private ToggleButton mPswordEye;
	private static final int RESEND_DELAY_MSG = 2;
	/**
	 * Set only when the field holds exactly 11 characters that pass UsersUtil.isPhoneNumber; later
	 * edits that shorten the field leave the last valid value in place.
	 */
	private String mPhoneNumber;
	private String mPassword;
	/**
	 * Maps the status string from the username check to a message; showUserNameStatus falls back
	 * to a default text for codes missing here.
	 */
	public static final HashMap<String, String> USER_NAME_STATUA_MSG = new HashMap<String, String>() {
		private static final long serialVersionUID = 1L;
		{
			put("-2", "用户名非法");
			put("-1", "未注册");
			put("0", "正常");
			put("1", "禁用");
			put("2", "特殊");
			put("4", "未激活");
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_register);
		initView();
	}

	private void initView() {
		mIdentifyCode = (EditText) findViewById(R.id.register_identify_code);
		mResgisterPhoneNumber = (EditText) findViewById(R.id.register_phone_number);
		mGetIdentifyCode = (ImageView) findViewById(R.id.get_identify_code);
		mRegisterPassword = (EditText) findViewById(R.id.register_password);
		mIdentifyCodeTip = (TextView) findViewById(R.id.identify_code_tip);
		mGotoInputPassword = (Button) findViewById(R.id.register_goto_input_password);
		mRegisterImage = (ImageView) findViewById(R.id.register_icon);
		mForgetPassword = (TextView) findViewById(R.id.register_forget_password);
		mPswordEye = (ToggleButton) findViewById(R.id.pswordEye);
		setListener();

		// The action extra can match at most one of these two strings; with neither, the screen
		// stays in plain register mode.
		Intent intent = getIntent();
		if ("resetPassword".equalsIgnoreCase(intent.getStringExtra("action"))) {
			isResetPassword = true;
			((TextView) findViewById(R.id.register_phone_tip))
					.setText(R.string.reset_password);
			mRegisterImage.setImageResource(R.drawable.input_phone_number_icon);
		}
		if ("bindPhoneNumber".equalsIgnoreCase(intent.getStringExtra("action"))) { // 绑定手机号
			isBindPhoneNumber = true;
			((TextView) findViewById(R.id.register_phone_tip))
					.setText(R.string.bind_phone_tip);
			mRegisterImage.setImageResource(R.drawable.input_phone_number_icon);
		}

		UsersUtil.showSoftInputMethod(this, mResgisterPhoneNumber);
	}

	private void setListener() {
		mResgisterPhoneNumber.addTextChangedListener(new EditChangedListener(
				mResgisterPhoneNumber));
		mForgetPassword.setOnClickListener(this);
		mIdentifyCode.setOnEditorActionListener(this);
		mGetIdentifyCode.setOnClickListener(this);
		mGotoInputPassword.setOnClickListener(this);
		mRegisterPassword.setOnEditorActionListener(this);
		mRegisterFinish = (Button) findViewById(R.id.register_finish);
		mRegisterFinish.setOnClickListener(this);
		findViewById(R.id.register_back).setOnClickListener(this);
		mPswordEye.setOnClickListener(this);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A press outside the focused input, as UsersUtil.isShouldHideInput judges it, hides the
		// keyboard and then goes through normal dispatch.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (UsersUtil.isShouldHideInput(v, ev)) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					if (imm.isActive()) {
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}
				}
				return super.dispatchTouchEvent(ev);
			}
		}
		// 必不可少，否则所有的组件都不会有TouchEvent了
		if (getWindow().superDispatchTouchEvent(ev)) {
			return true;
		}
		return onTouchEvent(ev);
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
	protected void onDestroy() {
		super.onDestroy();
		// the code countdown ends with the screen
		mHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register_back:
			finish();
			break;
		// Sends the number for the username check first; the ValidPhoneNumber reply then chooses
		// between sending a code and switching to login.
		case R.id.get_identify_code:
			mRequestType = RequestType.ValidPhoneNumber;
			MyUrlConnection.getInstance(RegisterActivity.this).usernameAvailable(mPhoneNumber, this);
			mIdentifyCode.requestFocus();
			break;
		// Only the code length is checked here; the server checks the code itself with the later
		// register, reset or bind request.
		case R.id.register_goto_input_password:
			if (checkIdentifyCode()) {
				if(isBindPhoneNumber){
					bindPhoneNumber();
				}else{
					((TextView) findViewById(R.id.register_input_password_tip))
							.setText(R.string.register_password_tip);
					mForgetPassword.setVisibility(View.GONE);
					mRegisterImage
							.setImageResource(R.drawable.input_password_icon);
					resetUI(R.id.register_input_identify_layout,
							R.id.register_input_password_layout);
					mRegisterPassword.requestFocus();
				}
			}
			break;
		case R.id.pswordEye:
			// Checked shows the password as plain text. In both branches the cursor is put back at
			// the end of the text after the switch.
			if (mPswordEye.isChecked()) {
				// 非密文显示
				System.out.println("checked");
				mRegisterPassword
						.setTransformationMethod(HideReturnsTransformationMethod
								.getInstance());
				mRegisterPassword.setSelection(mRegisterPassword
						.getText().length());
			} else {
				System.out.println("notChecked");
				mRegisterPassword
						.setTransformationMethod(PasswordTransformationMethod
								.getInstance());
				mRegisterPassword.setSelection(mRegisterPassword
						.getText().length());
			}
			break;
		case R.id.register_forget_password:
			resetPassword();
			break;
		case R.id.register_finish:
			registerOrLogin();
			break;
		default:
			break;
		}
	}

	/**
	 * The finish button stays disabled until a reply or responseError enables it again. In login
	 * mode the Login reply makes responseResult log in again under LoginUserCenter, so a login
	 * takes two calls before loginApp.
	 */
	private void registerOrLogin() {
		mPassword = mRegisterPassword.getText().toString();
		if (checkPassword(mPassword)) {
			mRegisterFinish.setEnabled(false);
			if (mRequestType == RequestType.Login) {
				MyUrlConnection.getInstance(RegisterActivity.this).logIn(
						mPhoneNumber, mPassword, this);
			} else {
				if (isResetPassword) {
					mRequestType = RequestType.LoginAfterResetPassword; 
					MyUrlConnection.getInstance(RegisterActivity.this).resetPasswordByMobile(mPhoneNumber, mSerial, getIdentifyCode(), mPassword, this);
				}else{
					mRequestType = RequestType.Register;
					MyUrlConnection.getInstance(RegisterActivity.this).userRegisterByMobile(mPhoneNumber, mPassword, getIdentifyCode(), mSerial, this);
				}
				
			}
		}
	}

	private void resetUI(int hideId, int showId) {
		findViewById(hideId).setVisibility(View.GONE);
		findViewById(showId).setVisibility(View.VISIBLE);
	}

	private String getIdentifyCode() {
		return mIdentifyCode.getText().toString();
	}

	/**
	 * Characters 12 to 15 (end index 16 is exclusive) become a blue clickable span.
	 * LinkMovementMethod is what lets a tap reach Clickable.onClick.
	 */
	private void setResendIdentifyText(TextView textView) {
		SpannableString spannableString = new SpannableString("\u5567\u5567\uff0c\u8fd8\u6ca1\u6536\u5230\u9a8c\u8bc1\u7801\u5462\n\u70b9\u51fb\u8fd9\u91cc\u91cd\u65b0\u53d1\u9001\u9a8c\u8bc1\u7801");
		spannableString.setSpan(new Clickable(), 12, 16,
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		spannableString.setSpan(new ForegroundColorSpan(Color.BLUE), 12, 16,
				Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		textView.setText(spannableString);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Asks for a code again, using the same type rule as sendIdentifyCode, and locks the next
	 * button until the new serial comes back. After 500 ms, RESEND_DELAY_MSG restarts the
	 * countdown from mCountdown, which the handler has just reset to 60.
	 */
	class Clickable extends ClickableSpan implements View.OnClickListener {

		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setUnderlineText(false);
		}

		@Override
		public void onClick(View v) {
			mHandler.sendEmptyMessageDelayed(RESEND_DELAY_MSG, 500);
			mRequestType = RequestType.IdentifyCode;
			int identifyType = 1;
			if (isResetPassword) {
				identifyType = 2;
			}
			mGotoInputPassword.setClickable(false);
			MyUrlConnection.getInstance(RegisterActivity.this)
					.getIdentifyMsg(mPhoneNumber, identifyType,
							RegisterActivity.this);
		}
	}

	/**
	 * Watches one EditText and acts only when that field is the phone-number field.
	 */
	class EditChangedListener implements TextWatcher {
		private EditText mListenerEditText;

		public EditChangedListener(EditText listenerEditText) {
			mListenerEditText = listenerEditText;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			switch (mListenerEditText.getId()) {
			case R.id.register_phone_number:
				listenerPhoneNumber(s);
				break;
			default:
				break;
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}

	/**
	 * Typing the 11th digit of a valid number shows the get-code button and stores the number. A
	 * 12th character hides the button and shows a length toast. Fewer than 11 characters only hide
	 * the button.
	 */
	private void listenerPhoneNumber(CharSequence s) {
		if (s.length() == 11) {
			if (!UsersUtil.isPhoneNumber(s.toString())) {
				showToast(R.string.phone_number_error);
			} else {
				mGetIdentifyCode.setVisibility(View.VISIBLE);
				mPhoneNumber = s.toString();
			}
		} else if (s.length() > 11) {
			mGetIdentifyCode.setVisibility(View.INVISIBLE);
			showToast(R.string.phone_number_lenght_error);
		} else {
			mGetIdentifyCode.setVisibility(View.INVISIBLE);
		}

	}

	private void listenerIdentifyCode(CharSequence s, EditText editText) {
	}

	/**
	 * Turns UsersUtil.checkPassword codes into a toast. Only 0 passes; any code other than 0 to 4
	 * also fails, but with no toast.
	 */
	private boolean checkPassword(String password) {
		boolean result = true;
		switch (UsersUtil.checkPassword(password)) {
		case 0:
			result = true;
			break;
		case 1:
			showToast(R.string.register_password_empty);
			result = false;
			break;
		case 2:
			showToast(R.string.register_password_less);
			result = false;
			break;
		case 3:
			showToast(R.string.register_password_more);
			result = false;
			break;
		case 4:
			showToast(R.string.register_password_error);
			result = false;
			break;
		default:
			result = false;
			break;
		}
		return result;
	}

	public void showToast(int strId) {
		Toast.makeText(RegisterActivity.this, strId, Toast.LENGTH_SHORT).show();
	}

	/**
	 * The cast throws if the connection ever hands back something other than a JSONObject.
	 */
	@Override
	public void onResult(Object result) {
		responseResult((JSONObject) result);
	}

	@Override
	public void onError(String msg) {
		responseError(msg);
	}

	private void responseResult(JSONObject result) {
		switch (mRequestType) {
		// Storing the serial and making the next button clickable again finishes the code request.
		case IdentifyCode:
			mSerial = result.optString("serial");
			System.out.println("验证码？：mSerial：" + mSerial);
			System.out.println("验证码？：result：" + result.toString());
			mGotoInputPassword.setClickable(true);
			break;
		case ResetPassword:
			if (hasErrorResponse(result)) {
				mPassword = null;
				sendIdentifyCode();
			}
			break;
		case Register:
			if (!hasErrorResponse(result)) {
				userRegister(result);
			}
			break;
		// Status -1 means not registered: reset mode shows the status message, and register mode
		// sends a code. Status 0 clears the bind flag, so the flow carries on as reset or login
		// instead of binding. Other statuses do nothing here.
		case ValidPhoneNumber:
			if (!hasErrorResponse(result)) {
				String status = result.optString("status");
				//如果号码未注册并且为注册模式，发送验证码
				if ("-1".equals(status)) {
					if(isResetPassword){
						showUserNameStatus(status);
					}else{
						sendIdentifyCode();
					}
					
				} else if ("0".equals(status)) {
					if(isBindPhoneNumber){
						isBindPhoneNumber = false;
					}
					if(isResetPassword){
						sendIdentifyCode();
					}else{
						gotoInputPassword();
					}
					
				}
			}
			break;
		case Login:
			mPassword = mRegisterPassword.getText().toString();
			if (checkPassword(mPassword)) {
				mRequestType = RequestType.LoginUserCenter;
				MyUrlConnection.getInstance(RegisterActivity.this).logIn(
						mPhoneNumber, mPassword, this);
			}
			break;
		// On success the user info is saved and an app login is sent with parameters built from
		// this reply. On error the login screen opens and this one closes.
		case LoginUserCenter:
			if (!hasErrorResponse(result)) {
				System.out.println("RegisterActivity.登录返回来的数据："+result);
				UsersUtil.saveUserInfo(RegisterActivity.this, result);
				mRequestType = RequestType.LoginApp;
				MyUrlConnection.getInstance(RegisterActivity.this).loginApp(
						UsersUtil.makeLoginAppParamsFromUserCenter(result),
						this);
			} else {
				UsersUtil.gotoLogin(RegisterActivity.this);
				finish();
			}
			break;
		case LoginApp:// 取得用户应用信息
			// responseNo defaults to 1, so a reply without it counts as failure. The errno reads
			// elsewhere default to 0, so a missing errno counts as success.
			int errorNo = result.optInt("responseNo", 1);
			if (errorNo == 0) {
				mRequestType = RequestType.None;
				// 保存用户数据
				UsersUtil.updateIntroduction(RegisterActivity.this, result); 
				UsersUtil.loginSuccess(RegisterActivity.this, result);
				Intent homeIntent = new Intent(RegisterActivity.this,
						HomeActivity.class);
				// Together the two flags clear the task, so going back from home cannot return to
				// this screen.
				homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				Log.v("UsersUtil..","登陆成功过。。。。。");
				startActivity(homeIntent);
				finish();
			} else {
				String errmsg = result.optString("responseMsg", "未知错误");
				// onError runs responseError while the tag is still LoginApp, which sets the tag
				// to Login before the screen closes.
				onError(errmsg);
				UsersUtil.gotoLogin(RegisterActivity.this);
				finish();
			}
			break;
		case LoginAfterResetPassword: // 重置密码后
			int errno = result.optInt("errno", 0);
			if (errno != 0) {
				// Through responseError with this tag, the screen returns to the code layout so
				// another code can be typed.
				onError("验证码错误");
				mRegisterFinish.setEnabled(true);
			}else{
				mRequestType = RequestType.LoginUserCenter;
				MyUrlConnection.getInstance(RegisterActivity.this).logIn(mPhoneNumber, mPassword, this);
			}
			break;
		// On success the new number goes into the "userInfo" preferences and the cached user info
		// before the screen closes.
		case BindPhoneNumber:
			int errorCode = result.optInt("errno",0);
			if(errorCode != 0){
				// For these two error codes the login screen is also opened, besides showing the
				// message.
				if(errorCode == 7009 || errorCode == 7012){
					UsersUtil.gotoLogin(RegisterActivity.this);
				}
				String errmsg = result.optString("errmsg", "未知错误");
				onError(errmsg);
			}else{
				UsersUtil.showShortToast(RegisterActivity.this, R.string.bind_phone_success);
				SharedPreferences sp = getSharedPreferences("userInfo",MODE_MULTI_PROCESS);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("mobile", mPhoneNumber);
				editor.commit();
				UsersUtil.getUserInfo(RegisterActivity.this).mPhoneNumber = mPhoneNumber; 
				finish();
			}
			break;
		}
	}

	/**
	 * Besides network failures, this runs from hasErrorResponse and from the onError calls in
	 * responseResult. It puts the controls back according to the current tag and always ends by
	 * showing the message.
	 */
	private void responseError(String errorMsg) {
		switch (mRequestType) {
		case IdentifyCode:
		case ValidPhoneNumber:
			// The get-code button stays enabled, so the code can be asked for again.
			mGetIdentifyCode.setEnabled(true);
			break;
		case ResetPassword:
		case Register:
		case Login:
			mRegisterFinish.setEnabled(true);
			break;
		case LoginUserCenter:
		case LoginApp:
			// The account is there by now, so the next submit logs in again.
			mRequestType = RequestType.Login;
			mRegisterFinish.setEnabled(true);
			break;
		case LoginAfterResetPassword:
			mRegisterImage.setImageResource(R.drawable.input_identify_icon);
			resetUI(R.id.register_input_password_layout, R.id.register_input_identify_layout);
			mIdentifyCode.requestFocus();
			break;
		default:
			break;
		}
		UsersUtil.showShortToast(RegisterActivity.this, errorMsg);
	}

	/**
	 * Makes the get-code button usable again so another number can be checked.
	 */
	private void showUserNameStatus(String status) {
		String msg = USER_NAME_STATUA_MSG.get(status);
		if (msg == null) {
			msg = "未知错误";
		}
		Toast.makeText(RegisterActivity.this, msg, Toast.LENGTH_SHORT).show();
		mGetIdentifyCode.setEnabled(true);
	}

	/**
	 * 发送验证码
	 */
	private void sendIdentifyCode() {
		// Switches to the code layout and locks the next button until the IdentifyCode reply
		// brings a serial.
		mRequestType = RequestType.IdentifyCode;
		int identifyType = 1; // 注册是生成1，重置密码是2
		if (isResetPassword) {
			identifyType = 2;
		}
		MyUrlConnection.getInstance(RegisterActivity.this).getIdentifyMsg(
				mPhoneNumber, identifyType, this);
		// 切换至输入验证码界面
		mRegisterImage.setImageResource(R.drawable.input_identify_icon);
		resetUI(R.id.register_input_phone_layout,
				R.id.register_input_identify_layout);
		mGotoInputPassword.setClickable(false);
		// The first tick comes one second later and shows 59, because the handler decrements
		// before displaying.
		mHandler.sendEmptyMessageDelayed(CONUNT_DOWN_MSG, 1000);
	}

	/**
	 * Tags the request as Login, so the next submit logs in with the typed password instead of
	 * registering. The forget-password link becomes visible for this case.
	 */
	private void gotoInputPassword() {
		resetUI(R.id.register_input_phone_layout,
				R.id.register_input_password_layout);
		mRegisterPassword.requestFocus();
		((TextView) findViewById(R.id.register_input_password_tip))
				.setText("此手机号码已注册\n  请输入密码登录");
		mForgetPassword.setVisibility(View.VISIBLE);
		mRequestType = RequestType.Login;
	}

	/**
	 * Saves what the register reply returned, then logs in with the same number and password to
	 * finish signing in.
	 */
	private void userRegister(JSONObject jsonObject) {
		UsersUtil.saveUserInfo(RegisterActivity.this, jsonObject);
		mRequestType = RequestType.LoginUserCenter;
		MyUrlConnection.getInstance(RegisterActivity.this).logIn(mPhoneNumber,
				mPassword, this);
	}

	/**
	 * Turns on reset mode from the password layout. setText fires the phone watcher, which shows
	 * the get-code button again when the stored number is valid.
	 */
	private void resetPassword() {
		isResetPassword = true;
		((TextView) findViewById(R.id.register_phone_tip))
				.setText(R.string.reset_password);
		mRegisterImage.setImageResource(R.drawable.input_phone_number_icon);
		resetUI(R.id.register_input_password_layout,
				R.id.register_input_phone_layout);
		mResgisterPhoneNumber.setText(mPhoneNumber);
		mGetIdentifyCode.setEnabled(true);
	}

	/**
	 * Only the length is tested: "12345" fails and any six characters pass, digits or not.
	 */
	private boolean checkIdentifyCode() {
		String identifyCode = getIdentifyCode();
		if (identifyCode == null || identifyCode.length() != 6) {
			UsersUtil.showShortToast(RegisterActivity.this,
					R.string.identify_code_error);
			return false;
		} else {
			return true;
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		switch (v.getId()) {
		case R.id.register_password:
			if (v.getId() == R.id.register_password
					&& actionId == EditorInfo.IME_ACTION_DONE) {
				registerOrLogin();
			}
			break;
		case R.id.register_identify_code:
			if (v.getId() == R.id.register_identify_code
					&& actionId == EditorInfo.IME_ACTION_DONE
					&& checkIdentifyCode()) {
				if(isBindPhoneNumber){
					bindPhoneNumber();
				}else{
					resetUI(R.id.register_input_identify_layout,
							R.id.register_input_password_layout);
					mRegisterPassword.requestFocus();
				}
			}
			break;
		default:
			break;
		}
		return true;
	}
	
	/**
	 * The account's current number comes from UsersUtil, while the new one is the number typed on
	 * this screen.
	 */
	private void bindPhoneNumber(){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("mobile", UsersUtil.getPhoneNumber(RegisterActivity.this));
		params.put("newmobile", mPhoneNumber);
		params.put("serial", mSerial);
		params.put("verify", getIdentifyCode());
		mRequestType = RequestType.BindPhoneNumber;
		MyUrlConnection.getInstance(RegisterActivity.this).bindPhoneNumber(params, RegisterActivity.this);
	}

	/**
	 * Built in a field initializer, so it uses the looper of the thread that creates the activity.
	 * onDestroy removes its pending messages.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CONUNT_DOWN_MSG:
				// Ticks go 59 down to 0, one per second. The next tick reaches -1, resets the
				// count to 60, shows the resend link and stops scheduling.
				mCountdown--;
				if (mCountdown < 0) {
					mCountdown = 60;
					setResendIdentifyText(mIdentifyCodeTip);
				} else {
					mIdentifyCodeTip.setText("验证码飞快赶过来\n  " + mCountdown + "秒后可重发");
					mHandler.sendEmptyMessageDelayed(CONUNT_DOWN_MSG, 1000);
				}
				break;
			case RESEND_DELAY_MSG:
				// Shows the current count (60 after a reset) at once, then resumes ticking.
				mIdentifyCodeTip.setText("验证码飞快赶过来\n  " + mCountdown + "秒后可重发");
				mHandler.sendEmptyMessageDelayed(CONUNT_DOWN_MSG, 1000);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}

	};
	
	/**
	 * A nonzero errno makes onError run responseError for the current tag with the server's
	 * errmsg, then returns true. A missing errno counts as no error.
	 */
	private boolean hasErrorResponse(JSONObject jsonObject){
		boolean hasError = false;
		int errorCode = jsonObject.optInt("errno",0);
		if(errorCode != 0){
			String errmsg = jsonObject.optString("errmsg", "未知错误");
			onError(errmsg);
			hasError = true;
		}
		
		return hasError;
	}
}
