/*
 * Robolectric tests of the interaction tab's account flows against TestServers, checking both the
 * screens and the users in the server's state. Flows covered: log-in, remembered password,
 * registration, password reset, phone binding, account info, password change and log-out.
 * InteractActivity shows its screens as fragments in its content and menu frames, so the helper in
 * looks a view up inside whatever fragment a frame holds at that moment. SMS codes are read from
 * the app's preferences once a request lands, and storedCode writes a code and its time there
 * directly, so the checks can be tested without a request.
 */
package com.brivotra.beijingserv.interact;

import static com.brivotra.beijingserv.TestServers.idleUntil;
import static com.brivotra.beijingserv.TestServers.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.TestServers;
import com.brivotra.beijingserv.activity.InteractActivity;
import com.brivotra.beijingserv.activity.InteractAlterInfoActivity;
import com.brivotra.beijingserv.activity.InteractAlterPasswordActivity;
import com.brivotra.beijingserv.activity.InteractBindPhoneActivity;
import com.brivotra.beijingserv.application.CzzApplication;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Account jobs of the interaction tab against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@After
	public void settle() throws Exception {
		TestServers.settle();
	}

	@Before
	public void setUp() {
		TestServers.start();
		TestServers.reset();
		// CzzApplication.user holds the logged-in account across activities, so it is cleared to
		// start each test logged out.
		CzzApplication.user = null;
		// the code countdowns sleep 60 s in an AsyncTask; keep them off the serial executor the
		// next test's log-in (RequestTask) waits on
		ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/** A view of the fragment shown in the given frame (content, menu_frame, menu_frame_two). */
	static View in(InteractActivity activity, int frame, int id) {
		// findFragmentById returns the fragment in the frame now, so after a screen change the
		// same frame id finds the new screen's views.
		return activity.getSupportFragmentManager().findFragmentById(frame).getView().findViewById(id);
	}

	static void type(View view, String text) {
		((EditText) view).setText(text);
	}

	static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	static JSONObject serverUser(String username) throws Exception {
		// Searches the server's users array by username and returns null when none matches.
		JSONArray users = TestServers.state().getJSONArray("users");
		for (int i = 0; i < users.length(); i++)
			if (users.getJSONObject(i).getString("username").equals(username))
				return users.getJSONObject(i);
		return null;
	}

	/** The interaction tab on its own, logged in through its login screen. */
	static ActivityController<InteractActivity> login(String username, String password, boolean remember) throws Exception {
		ActivityController<InteractActivity> controller = Robolectric.buildActivity(InteractActivity.class).setup();
		InteractActivity activity = controller.get();
		((CheckBox) in(activity, R.id.content, R.id.cb_auto_login)).setChecked(remember);
		type(in(activity, R.id.content, R.id.tv_user), username);
		type(in(activity, R.id.content, R.id.tv_pwd), password);
		in(activity, R.id.content, R.id.tv_login).performClick();
		idleUntil(() -> activity.findViewById(R.id.tag_user_name) != null);
		return controller;
	}

	/** Waits for the code the server sent to land in the preference the screen checks. */
	static String code(String key) throws Exception {
		// The reply is handled asynchronously, so the key is polled until it is present.
		idleUntil(() -> prefs().getString(key, null) != null);
		return prefs().getString(key, null);
	}

	@Test
	public void logInShowsTheInteractionHome() throws Exception {
		InteractActivity activity = login("zhangsan", "abc123", false).get();
		assertEquals("zhangsan", text(activity.findViewById(R.id.tag_user_name)));
		assertEquals("13800138000", CzzApplication.user.getTelephone());
		assertTrue(activity.findViewById(R.id.btn_right).isShown());
	}

	@Test
	public void rememberedPasswordFillsTheFormAndLogsInAutomatically() throws Exception {
		login("zhangsan", "abc123", true);
		assertTrue(prefs().getBoolean("RememberPassword", false));
		CzzApplication.user = null;
		// create().start() stops before resume, so the remembered password can be checked in the
		// form before resume and visible lead to the automatic log-in.
		ActivityController<InteractActivity> controller = Robolectric.buildActivity(InteractActivity.class).create().start();
		InteractActivity again = controller.get();
		assertEquals("abc123", text(in(again, R.id.content, R.id.tv_pwd)));
		controller.resume().visible();
		idleUntil(() -> again.findViewById(R.id.tag_user_name) != null);
		assertEquals("zhangsan", CzzApplication.user.getUsername());
		// After log-in the checkbox is found in menu_frame and is still checked.
		assertTrue(((CheckBox) in(again, R.id.menu_frame, R.id.cb_auto_login)).isChecked());
	}

	@Test
	public void registerWithTheSmsCodeThenLogIn() throws Exception {
		InteractActivity activity = Robolectric.buildActivity(InteractActivity.class).setup().get();
		in(activity, R.id.content, R.id.tv_register).performClick();
		ShadowLooper.idleMainLooper();
		type(in(activity, R.id.content, R.id.et_user), "wangwu");
		type(in(activity, R.id.content, R.id.et_pwd), "abcd1234");
		type(in(activity, R.id.content, R.id.et_repwd), "abcd1234");
		type(in(activity, R.id.content, R.id.et_email), "wangwu@example.com");
		type(in(activity, R.id.content, R.id.et_phone), "13912345678");
		// time_last asks for the SMS code; the code then read from register_check_code is typed
		// back.
		in(activity, R.id.content, R.id.time_last).performClick();
		type(in(activity, R.id.content, R.id.et_code), code("register_check_code"));
		in(activity, R.id.content, R.id.tv_register).performClick();
		idleUntil(() -> in(activity, R.id.content, R.id.layoutSuccess).isShown());
		assertEquals("13912345678", serverUser("wangwu").getString("telephone"));
		// The success layout's log-in link logs the new account in directly, shown by its name on
		// the home.
		in(activity, R.id.content, R.id.tv_login).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("wangwu", text(activity.findViewById(R.id.tag_user_name)));
	}

	@Test
	public void resetAForgottenPasswordWithTheSmsCode() throws Exception {
		// wangwu is registered straight through the server's checkcode and register endpoints,
		// without the register screen.
		String code = new JSONObject(TestServers.post("/checkcode", "{\"telephone\":\"13912345678\",\"type\":0}")).getString("checkCode");
		TestServers.post("/register?username=wangwu&telephone=13912345678&email=&code=" + code + "&password=abcd1234", "");
		InteractActivity activity = login("zhangsan", "abc123", true).get();
		activity.exit();
		ShadowLooper.idleMainLooper();
		// another remembered account logs in on this device since: a new seed for the stored passwords
		type(in(activity, R.id.content, R.id.tv_user), "wangwu");
		type(in(activity, R.id.content, R.id.tv_pwd), "abcd1234");
		in(activity, R.id.content, R.id.tv_login).performClick();
		idleUntil(() -> activity.findViewById(R.id.tag_user_name) != null);
		activity.exit();
		ShadowLooper.idleMainLooper();
		in(activity, R.id.content, R.id.tv_lost_pwd).performClick();
		ShadowLooper.idleMainLooper();
		// The reset starts from the user name. The masked phone 1380****000 appears; a code is
		// requested and entered, the new password is typed twice, and the server then holds
		// abcd1234 for zhangsan.
		type(in(activity, R.id.content, R.id.et_user), "zhangsan");
		// tv_register advances the form one step per press: user, code, then new password.
		in(activity, R.id.content, R.id.tv_register).performClick();
		idleUntil(() -> in(activity, R.id.content, R.id.layout_code).isShown());
		assertEquals("1380****000", text(in(activity, R.id.content, R.id.tv_phone)));
		in(activity, R.id.content, R.id.time_last).performClick();
		type(in(activity, R.id.content, R.id.et_code), code("forget_check_code"));
		in(activity, R.id.content, R.id.tv_register).performClick();
		type(in(activity, R.id.content, R.id.et_pwd), "abcd1234");
		type(in(activity, R.id.content, R.id.et_repwd), "abcd1234");
		in(activity, R.id.content, R.id.tv_register).performClick();
		idleUntil(() -> in(activity, R.id.content, R.id.tag_succeed).isShown());
		assertEquals("密码修改成功！", text(in(activity, R.id.content, R.id.tag_succeed)));
		assertEquals("abcd1234", serverUser("zhangsan").getString("password"));
	}

	@Test
	public void bindThePhoneOfAnAccountWithoutOne() throws Exception {
		// lisi has no phone, so log-in starts InteractBindPhoneActivity instead of the home, and
		// that intent builds the bind screen.
		InteractActivity login = Robolectric.buildActivity(InteractActivity.class).setup().get();
		type(in(login, R.id.content, R.id.tv_user), "lisi");
		type(in(login, R.id.content, R.id.tv_pwd), "abc123");
		in(login, R.id.content, R.id.tv_login).performClick();
		idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent started = shadowOf(login).getNextStartedActivity();
		assertEquals(InteractBindPhoneActivity.class.getName(), started.getComponent().getClassName());
		Activity bind = Robolectric.buildActivity(InteractBindPhoneActivity.class, started).setup().get();
		type(bind.findViewById(R.id.etPhone), "13700001111");
		bind.findViewById(R.id.btnGetCode).performClick();
		type(bind.findViewById(R.id.etCode), code("bind_check_code"));
		bind.findViewById(R.id.bindButton).performClick();
		// Polls until the bind screen finishes itself after binding.
		idleUntil(bind::isFinishing);
		assertEquals("绑定手机号码成功!", ShadowToast.getTextOfLatestToast());
		assertEquals("13700001111", serverUser("lisi").getString("telephone"));
	}

	@Test
	public void accountInfoShowsTheUserAndChangesTheEmail() throws Exception {
		InteractActivity activity = login("zhangsan", "abc123", false).get();
		in(activity, R.id.menu_frame, R.id.interact_alter_info).performClick();
		Activity info = Robolectric.buildActivity(InteractAlterInfoActivity.class,
			shadowOf(activity).getNextStartedActivity()).setup().get();
		assertEquals("13800138000", text(info.findViewById(R.id.tvPhone)));
		info.findViewById(R.id.btnEmail).performClick();
		type(info.findViewById(R.id.etEmail), "zhang@");
		// The email is checked as it is typed, so the message shows without a press.
		assertEquals("邮箱格式不正确。", text(info.findViewById(R.id.alertEmail)));
		type(info.findViewById(R.id.etEmail), "zhang@example.com");
		info.findViewById(R.id.btnOK).performClick();
		idleUntil(() -> text(info.findViewById(R.id.alertEmail)).equals("绑定成功！"));
		assertEquals("zhang@example.com", text(info.findViewById(R.id.tvEmail)));
		assertEquals("zhang@example.com", serverUser("zhangsan").getString("email"));
		// No log message may contain the password abc123.
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			assertFalse(item.msg, item.msg.contains("abc123")); // the request carries the password
		CzzApplication.user = null; // as when the process was restarted on this screen
		assertTrue(Robolectric.buildActivity(InteractAlterInfoActivity.class).setup().get().isFinishing());
	}

	@Test
	public void changeThePasswordThenLogInAgain() throws Exception {
		InteractActivity activity = login("zhangsan", "abc123", false).get();
		in(activity, R.id.menu_frame, R.id.interact_alter_pass).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		Activity alter = Robolectric.buildActivity(InteractAlterPasswordActivity.class, started).setup().get();
		// The old password is checked against abc123 as it is typed.
		type(alter.findViewById(R.id.old_password), "abc124");
		assertEquals("密码不正确。", text(alter.findViewById(R.id.old_password_alert)));
		type(alter.findViewById(R.id.old_password), "abc123");
		type(alter.findViewById(R.id.new_password), "abcd1234");
		type(alter.findViewById(R.id.re_password), "abcd1235");
		assertEquals("两次密码不一致", text(alter.findViewById(R.id.re_password_alert)));
		type(alter.findViewById(R.id.re_password), "abcd1234");
		type(alter.findViewById(R.id.new_password), "abcd12345"); // changed after its repetition
		assertEquals("两次密码不一致", text(alter.findViewById(R.id.re_password_alert)));
		// OK is not clickable while the two new passwords differ.
		assertFalse(alter.findViewById(R.id.btn_ok).isClickable());
		type(alter.findViewById(R.id.new_password), "abcd1234");
		alter.findViewById(R.id.btn_ok).performClick();
		idleUntil(() -> text(alter.findViewById(R.id.success_alert)).equals("密码修改成功！"));
		assertEquals("abcd1234", serverUser("zhangsan").getString("password"));
		// The second OK press finishes the screen with a result. receiveResult hands that result
		// to the tab, which shows the log-in screen again after the looper has run for a second.
		alter.findViewById(R.id.btn_ok).performClick();
		shadowOf(activity).receiveResult(started, shadowOf(alter).getResultCode(), null);
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(in(activity, R.id.content, R.id.tv_lost_pwd).isShown());
	}

	@Test
	public void logOutReturnsToTheLoginScreen() throws Exception {
		InteractActivity activity = login("zhangsan", "abc123", true).get();
		in(activity, R.id.menu_frame, R.id.interact_exit).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// In the exit dialog the negative button confirms: the user is cleared and the log-in
		// button reads 登录.
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(CzzApplication.user);
		assertTrue(in(activity, R.id.content, R.id.tv_login).isShown());
		assertEquals("登录", text(in(activity, R.id.content, R.id.tv_login)));
	}

	/** Opens the screen the login screen's link leads to (tv_register, tv_lost_pwd), or the login screen itself. */
	static ActivityController<InteractActivity> screen(int link) {
		ActivityController<InteractActivity> controller = Robolectric.buildActivity(InteractActivity.class).setup();
		// link 0 means no click, so the log-in screen itself stays shown.
		if (link != 0)
			in(controller.get(), R.id.content, link).performClick();
		ShadowLooper.idleMainLooper();
		return controller;
	}

	@Test
	public void leavingTheAccountScreensBeforeTheAnswerComes() throws Exception {
		ActivityController<InteractActivity> login = screen(0);
		type(in(login.get(), R.id.content, R.id.tv_user), "zhangsan");
		type(in(login.get(), R.id.content, R.id.tv_pwd), "abc124");
		// Each screen sends its request and is destroyed at once. The wait is for the log line its
		// result handler writes (tags yyy, registerResult, yy), and the test passes if nothing
		// throws on the destroyed screen.
		in(login.get(), R.id.content, R.id.tv_login).performClick();
		login.pause().stop().destroy();
		idleUntil(() -> ShadowLog.getLogsForTag("yyy").stream().anyMatch(log -> log.msg.startsWith("result = ")));

		ActivityController<InteractActivity> register = screen(R.id.tv_register);
		type(in(register.get(), R.id.content, R.id.et_code), "123456");
		// A matching fresh code is stored, so the press sends the register request instead of
		// stopping at the code check.
		storedCode("register", "123456", 0);
		in(register.get(), R.id.content, R.id.tv_register).performClick();
		register.pause().stop().destroy();
		idleUntil(() -> !ShadowLog.getLogsForTag("registerResult").isEmpty());

		ActivityController<InteractActivity> forget = screen(R.id.tv_lost_pwd);
		type(in(forget.get(), R.id.content, R.id.et_user), "nobody");
		in(forget.get(), R.id.content, R.id.tv_register).performClick();
		forget.pause().stop().destroy();
		idleUntil(() -> !ShadowLog.getLogsForTag("yy").isEmpty());
	}

	static String dialog() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** Stores a code as the screen's request would have, received the given time ago. */
	static void storedCode(String kind, String code, long age) {
		// age is subtracted from now, so age 0 is a code just received. commit writes
		// synchronously, so the next check sees the code.
		prefs().edit().putString(kind + "_check_code", code).putLong(kind + "_code_time", System.currentTimeMillis() - age)
			.commit();
	}

	@Test
	public void logInChecksShowTheirMessages() throws Exception {
		InteractActivity activity = Robolectric.buildActivity(InteractActivity.class).setup().get();
		in(activity, R.id.content, R.id.tv_login).performClick();
		// Pressing log-in with both fields empty shows the dialog and sends no request.
		assertEquals("用户名和密码不能为空！", dialog());
		type(in(activity, R.id.content, R.id.tv_user), "zhangsan");
		type(in(activity, R.id.content, R.id.tv_pwd), "abc124");
		in(activity, R.id.content, R.id.tv_login).performClick();
		idleUntil(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(CzzApplication.user);
	}

	@Test
	public void registerChecksShowTheirMessages() throws Exception {
		InteractActivity activity = Robolectric.buildActivity(InteractActivity.class).setup().get();
		in(activity, R.id.content, R.id.tv_register).performClick();
		ShadowLooper.idleMainLooper();
		View form = activity.getSupportFragmentManager().findFragmentById(R.id.content).getView();
		type(form.findViewById(R.id.et_user), "ab");
		// 0xFFFF0000 is opaque red in ARGB, the colour the hint takes for a rejected value.
		assertEquals(0xFFFF0000, ((TextView) form.findViewById(R.id.alert_user)).getCurrentTextColor());
		type(form.findViewById(R.id.et_pwd), "abcdefgh");
		assertEquals(0xFFFF0000, ((TextView) form.findViewById(R.id.alert_pwd)).getCurrentTextColor());
		type(form.findViewById(R.id.et_repwd), "abcdefgi");
		assertEquals("两次密码不一致！", text(form.findViewById(R.id.alert_repwd)));
		type(form.findViewById(R.id.et_email), "wangwu@");
		assertEquals("邮箱格式不正确。", text(form.findViewById(R.id.alert_email)));
		type(form.findViewById(R.id.et_phone), "15412345678");
		assertEquals("手机号格式不正确。", text(form.findViewById(R.id.alert_phone)));
		form.findViewById(R.id.time_last).performClick();
		assertEquals("请输入正确的手机号码！", ShadowToast.getTextOfLatestToast());
		form.findViewById(R.id.tv_register).performClick();
		assertEquals("请输入验证码！", ShadowToast.getTextOfLatestToast());
		type(form.findViewById(R.id.et_code), "123456");
		// Stored 3 × 60 × 60 × 1000 + 1000 ms ago, i.e. 3 hours and 1 second, which the screen
		// reports as expired.
		storedCode("register", "123456", 3 * 60 * 60 * 1000 + 1000);
		form.findViewById(R.id.tv_register).performClick();
		assertEquals("验证码已过期，请重新获取", dialog());
		// 654321 is fresh but differs from the typed 123456.
		storedCode("register", "654321", 0);
		form.findViewById(R.id.tv_register).performClick();
		assertEquals("验证码错误！", ShadowToast.getTextOfLatestToast());
		// A request count of 6 dated today makes the next code request hit the daily limit.
		prefs().edit().putLong("register_code_date", System.currentTimeMillis()).putInt("register_code_count", 6).commit();
		type(form.findViewById(R.id.et_phone), "13912345678");
		form.findViewById(R.id.time_last).performClick();
		assertEquals("今日获取验证码次数已达上限，请明天再试", dialog());
	}

	@Test
	public void forgottenPasswordChecksShowTheirMessages() throws Exception {
		InteractActivity activity = Robolectric.buildActivity(InteractActivity.class).setup().get();
		in(activity, R.id.content, R.id.tv_lost_pwd).performClick();
		ShadowLooper.idleMainLooper();
		View form = activity.getSupportFragmentManager().findFragmentById(R.id.content).getView();
		form.findViewById(R.id.tv_register).performClick();
		assertEquals("请输入用户名或手机号码", dialog());
		type(form.findViewById(R.id.et_user), "nobody");
		form.findViewById(R.id.tv_register).performClick();
		// An unknown user shows a toast and also clears the field.
		idleUntil(() -> "该用户不存在".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", text(form.findViewById(R.id.et_user)));
		type(form.findViewById(R.id.et_phone), "13800138000");
		form.findViewById(R.id.tv_register).performClick();
		idleUntil(() -> form.findViewById(R.id.layout_code).isShown());
		form.findViewById(R.id.tv_register).performClick();
		assertEquals("验证码不能为空！", dialog());
		type(form.findViewById(R.id.et_code), "222222");
		form.findViewById(R.id.tv_register).performClick();
		// Nothing is stored under forget_check_code yet, so the typed 222222 has nothing to match.
		assertEquals("请先获取验证码", dialog());
		storedCode("forget", "333333", 0);
		form.findViewById(R.id.tv_register).performClick();
		assertEquals("验证码错误！", dialog());
		storedCode("forget", "222222", 0);
		// The matching code moves the form on to the new-password step.
		form.findViewById(R.id.tv_register).performClick();
		type(form.findViewById(R.id.et_pwd), "abcdefgh");
		type(form.findViewById(R.id.et_repwd), "abcdefgh");
		form.findViewById(R.id.tv_register).performClick();
		// abcdefgh has no digit, so it fails the letters-and-digits rule the message states.
		assertEquals("新密码格式不正确，须为8-30位字母和数字组合", dialog());
		type(form.findViewById(R.id.et_pwd), "abcd1234");
		type(form.findViewById(R.id.et_repwd), "abcd1235");
		form.findViewById(R.id.tv_register).performClick();
		assertEquals("两次输入的密码不一致", dialog());
	}

	@Test
	public void bindPhoneChecksShowTheirMessages() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), InteractBindPhoneActivity.class)
			.putExtra("userId", 2L).putExtra("password", "abc123");
		Activity bind = Robolectric.buildActivity(InteractBindPhoneActivity.class, intent).setup().get();
		bind.findViewById(R.id.btnGetCode).performClick();
		assertEquals("请先输入正确的手机号码", ShadowToast.getTextOfLatestToast());
		type(bind.findViewById(R.id.etPhone), "13800138000");
		bind.findViewById(R.id.bindButton).performClick();
		assertEquals("验证码不能为空！", dialog());
		storedCode("bind", "444444", 0);
		type(bind.findViewById(R.id.etCode), "444444");
		bind.findViewById(R.id.bindButton).performClick();
		// 13800138000 is zhangsan's phone, so binding it is refused and lisi's phone on the server
		// stays empty.
		idleUntil(() -> "该手机号码已被绑定！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", serverUser("lisi").getString("telephone"));
	}
}
