package com.brivotra.beijingserv.interact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.TestServers;
import com.brivotra.beijingserv.activity.InteractActivity;
import com.brivotra.beijingserv.application.CzzApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Account jobs of the interaction tab (J39-J46) against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	@Before
	public void setUp() {
		TestServers.start();
		TestServers.reset();
		CzzApplication.user = null;
	}

	static InteractActivity login(String username, String password) throws Exception {
		InteractActivity activity = Robolectric.buildActivity(InteractActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.tv_user)).setText(username);
		((EditText) activity.findViewById(R.id.tv_pwd)).setText(password);
		activity.findViewById(R.id.tv_login).performClick();
		TestServers.idleUntil(() -> activity.findViewById(R.id.tag_user_name) != null);
		return activity;
	}

	@Test
	public void logInShowsTheInteractionHome() throws Exception {
		InteractActivity activity = login("zhangsan", "abc123");
		assertEquals("zhangsan", ((TextView) activity.findViewById(R.id.tag_user_name)).getText().toString());
		assertEquals("13800138000", CzzApplication.user.getTelephone());
		assertTrue(activity.findViewById(R.id.btn_right).isShown());
	}
}
