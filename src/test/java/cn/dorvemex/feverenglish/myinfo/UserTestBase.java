package cn.dorvemex.feverenglish.myinfo;

import android.view.View;
import android.widget.EditText;

import cn.dorvemex.feverenglish.AppTestBase;
import cn.dorvemex.feverenglish.HomeActivity;
import cn.dorvemex.feverenglish.LoginActivity;
import cn.dorvemex.feverenglish.R;
import cn.dorvemex.feverenglish.RegisterActivity;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.annotation.ConscryptMode;

import stubserver.StubServer;

/**
 * The profile tests' host: they change users of their own, registered from the login screen.
 * Registering goes to the members service over https, and the server stand-in's JDK TLS can't set
 * up its key exchange groups while Robolectric's Conscrypt provider comes first: hence no Conscrypt.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
abstract class UserTestBase extends AppTestBase {
	static final String PASSWORD = "abc_123";

	/** Registers a new number (the code read from the server's log) and returns Home. */
	protected HomeActivity register(final String phone) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.user_register).performClick();
		RegisterActivity register = next(RegisterActivity.class);
		((EditText) register.findViewById(R.id.register_phone_number)).setText(phone);
		register.findViewById(R.id.get_identify_code).performClick();
		final View toPassword = register.findViewById(R.id.register_goto_input_password);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return StubServer.lastSms(phone) != null && toPassword.isClickable();
			}
		});
		((EditText) register.findViewById(R.id.register_identify_code)).setText(StubServer.lastSms(phone));
		toPassword.performClick();
		((EditText) register.findViewById(R.id.register_password)).setText(PASSWORD);
		register.findViewById(R.id.register_finish).performClick();
		return next(HomeActivity.class);
	}
}
