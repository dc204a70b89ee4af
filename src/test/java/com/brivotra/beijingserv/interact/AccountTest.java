package com.brivotra.beijingserv.interact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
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
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Account jobs of the interaction tab (J39-J46) against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Before
	public void setUp() {
		TestServers.start();
		TestServers.reset();
		CzzApplication.user = null;
		// the code countdowns sleep 60 s in an AsyncTask; keep them off the serial executor the
		// next test's log-in (RequestTask) waits on
		ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("preference_info", 0);
	}

	/** A view of the fragment shown in the given frame (content, menu_frame, menu_frame_two). */
	static View in(InteractActivity activity, int frame, int id) {
		return activity.getSupportFragmentManager().findFragmentById(frame).getView().findViewById(id);
	}

	static void type(View view, String text) {
		((EditText) view).setText(text);
	}

	static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	static JSONObject serverUser(String username) throws Exception {
		JSONArray users = TestServers.state().getJSONArray("users");
		for (int i = 0; i < users.length(); i++)
			if (users.getJSONObject(i).getString("username").equals(username))
				return users.getJSONObject(i);
		return null;
	}

	/** The controller of the activity login started last. */
	static ActivityController<InteractActivity> controller;

	/** The interaction tab on its own, logged in through its login screen. */
	static InteractActivity login(String username, String password, boolean remember) throws Exception {
		controller = Robolectric.buildActivity(InteractActivity.class).setup();
		InteractActivity activity = controller.get();
		((CheckBox) in(activity, R.id.content, R.id.cb_auto_login)).setChecked(remember);
		type(in(activity, R.id.content, R.id.tv_user), username);
		type(in(activity, R.id.content, R.id.tv_pwd), password);
		in(activity, R.id.content, R.id.tv_login).performClick();
		waitFor(() -> activity.findViewById(R.id.tag_user_name) != null);
		return activity;
	}

	/** Waits for a result of the app's HTTP, letting the main looper's clock run (the lists post their views delayed). */
	static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		TestServers.idleUntil(() -> {
			ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
			return condition.call();
		});
	}

	/** Waits for the code the server sent to land in the preference the screen checks. */
	static String code(String key) throws Exception {
		waitFor(() -> prefs().getString(key, null) != null);
		return prefs().getString(key, null);
	}

	@Test
	public void logInShowsTheInteractionHome() throws Exception {
		InteractActivity activity = login("zhangsan", "abc123", false);
		assertEquals("zhangsan", text(activity.findViewById(R.id.tag_user_name)));
		assertEquals("13800138000", CzzApplication.user.getTelephone());
		assertTrue(activity.findViewById(R.id.btn_right).isShown());
	}

	@Test
	public void rememberedPasswordFillsTheFormAndLogsInAutomatically() throws Exception {
		login("zhangsan", "abc123", true);
		assertTrue(prefs().getBoolean("RememberPassword", false));
		CzzApplication.user = null;
		ActivityController<InteractActivity> controller = Robolectric.buildActivity(InteractActivity.class).create().start();
		InteractActivity again = controller.get();
		assertEquals("abc123", text(in(again, R.id.content, R.id.tv_pwd)));
		controller.resume().visible();
		waitFor(() -> again.findViewById(R.id.tag_user_name) != null);
		assertEquals("zhangsan", CzzApplication.user.getUsername());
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
		in(activity, R.id.content, R.id.time_last).performClick();
		type(in(activity, R.id.content, R.id.et_code), code("register_check_code"));
		in(activity, R.id.content, R.id.tv_register).performClick();
		waitFor(() -> in(activity, R.id.content, R.id.layoutSuccess).isShown());
		assertEquals("13912345678", serverUser("wangwu").getString("telephone"));
		in(activity, R.id.content, R.id.tv_login).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("wangwu", text(activity.findViewById(R.id.tag_user_name)));
	}

	@Test
	public void resetAForgottenPasswordWithTheSmsCode() throws Exception {
		InteractActivity activity = login("zhangsan", "abc123", true);
		activity.exit();
		ShadowLooper.idleMainLooper();
		in(activity, R.id.content, R.id.tv_lost_pwd).performClick();
		ShadowLooper.idleMainLooper();
		type(in(activity, R.id.content, R.id.et_user), "zhangsan");
		in(activity, R.id.content, R.id.tv_register).performClick();
		waitFor(() -> in(activity, R.id.content, R.id.layout_code).isShown());
		assertEquals("1380****000", text(in(activity, R.id.content, R.id.tv_phone)));
		in(activity, R.id.content, R.id.time_last).performClick();
		type(in(activity, R.id.content, R.id.et_code), code("forget_check_code"));
		in(activity, R.id.content, R.id.tv_register).performClick();
		type(in(activity, R.id.content, R.id.et_pwd), "abcd1234");
		type(in(activity, R.id.content, R.id.et_repwd), "abcd1234");
		in(activity, R.id.content, R.id.tv_register).performClick();
		waitFor(() -> in(activity, R.id.content, R.id.tag_succeed).isShown());
		assertEquals("密码修改成功！", text(in(activity, R.id.content, R.id.tag_succeed)));
		assertEquals("abcd1234", serverUser("zhangsan").getString("password"));
	}

	@Test
	public void bindThePhoneOfAnAccountWithoutOne() throws Exception {
		InteractActivity login = Robolectric.buildActivity(InteractActivity.class).setup().get();
		type(in(login, R.id.content, R.id.tv_user), "lisi");
		type(in(login, R.id.content, R.id.tv_pwd), "abc123");
		in(login, R.id.content, R.id.tv_login).performClick();
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		Intent started = shadowOf(login).getNextStartedActivity();
		assertEquals(InteractBindPhoneActivity.class.getName(), started.getComponent().getClassName());
		Activity bind = Robolectric.buildActivity(InteractBindPhoneActivity.class, started).setup().get();
		type(bind.findViewById(R.id.etPhone), "13700001111");
		bind.findViewById(R.id.btnGetCode).performClick();
		type(bind.findViewById(R.id.etCode), code("bind_check_code"));
		bind.findViewById(R.id.bindButton).performClick();
		waitFor(bind::isFinishing);
		assertEquals("绑定手机号码成功!", ShadowToast.getTextOfLatestToast());
		assertEquals("13700001111", serverUser("lisi").getString("telephone"));
	}

	@Test
	public void accountInfoShowsTheUserAndChangesTheEmail() throws Exception {
		InteractActivity activity = login("zhangsan", "abc123", false);
		in(activity, R.id.menu_frame, R.id.interact_alter_info).performClick();
		Activity info = Robolectric.buildActivity(InteractAlterInfoActivity.class,
			shadowOf(activity).getNextStartedActivity()).setup().get();
		assertEquals("13800138000", text(info.findViewById(R.id.tvPhone)));
		info.findViewById(R.id.btnEmail).performClick();
		type(info.findViewById(R.id.etEmail), "zhang@");
		assertEquals("邮箱格式不正确。", text(info.findViewById(R.id.alertEmail)));
		type(info.findViewById(R.id.etEmail), "zhang@example.com");
		info.findViewById(R.id.btnOK).performClick();
		waitFor(() -> text(info.findViewById(R.id.alertEmail)).equals("绑定成功！"));
		assertEquals("zhang@example.com", text(info.findViewById(R.id.tvEmail)));
		assertEquals("zhang@example.com", serverUser("zhangsan").getString("email"));
	}

	@Test
	public void changeThePasswordThenLogInAgain() throws Exception {
		InteractActivity activity = login("zhangsan", "abc123", false);
		in(activity, R.id.menu_frame, R.id.interact_alter_pass).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		Activity alter = Robolectric.buildActivity(InteractAlterPasswordActivity.class, started).setup().get();
		type(alter.findViewById(R.id.old_password), "abc124");
		assertEquals("密码不正确。", text(alter.findViewById(R.id.old_password_alert)));
		type(alter.findViewById(R.id.old_password), "abc123");
		type(alter.findViewById(R.id.new_password), "abcd1234");
		type(alter.findViewById(R.id.re_password), "abcd1235");
		assertEquals("两次密码不一致", text(alter.findViewById(R.id.re_password_alert)));
		type(alter.findViewById(R.id.re_password), "abcd1234");
		alter.findViewById(R.id.btn_ok).performClick();
		waitFor(() -> text(alter.findViewById(R.id.success_alert)).equals("密码修改成功！"));
		assertEquals("abcd1234", serverUser("zhangsan").getString("password"));
		alter.findViewById(R.id.btn_ok).performClick();
		shadowOf(activity).receiveResult(started, shadowOf(alter).getResultCode(), null);
		ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(in(activity, R.id.content, R.id.tv_lost_pwd).isShown());
	}

	@Test
	public void logOutReturnsToTheLoginScreen() throws Exception {
		InteractActivity activity = login("zhangsan", "abc123", true);
		in(activity, R.id.menu_frame, R.id.interact_exit).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(CzzApplication.user);
		assertTrue(in(activity, R.id.content, R.id.tv_login).isShown());
		assertEquals("登录", text(in(activity, R.id.content, R.id.tv_login)));
	}
}
