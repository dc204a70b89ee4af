/*
 * Checks the sound-mode and no-disturb settings screens reached from the message home's left menu,
 * plus the about screen. Screens are opened through MessageMenuTest.open or built directly. Each
 * check reads both the widgets and the shared preferences through prefs(), so a value is proved
 * both shown and stored. The sound tests compare a four-digit pattern of checked boxes with the
 * four saved mode flags. The no-disturb tests drive the TimePicker dialogs through pick() and read
 * the two time labels through hours().
 */
package com.brivotra.beijingserv.menus;

import static com.brivotra.beijingserv.TestServers.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;

import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.TestServers;
import com.brivotra.beijingserv.activity.AboutAppActivity;
import com.brivotra.beijingserv.activity.BotherActivity;
import com.brivotra.beijingserv.activity.SettingSoundActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The message home's left-menu settings: sound mode, no-disturb hours, about. */
@RunWith(RobolectricTestRunner.class)
public class MessageSettingsTest {
	/**
	 * MODES and BOXES line up by index: preference key i belongs to checkbox i.
	 */
	private static final String[] MODES = {"silence_mode", "silence_vibrate_mode", "ring_mode", "ring_vibrate_mode"};
	private static final int[] BOXES = {R.id.slice_toggle, R.id.slice_vibrate_toggle, R.id.no_slice_vibrate_toggle,
			R.id.have_slice_vibrate_toggle};

	@After
	public void settle() throws Exception {
		TestServers.settle();
	}

	@Before
	public void servers() {
		TestServers.start();
	}

	/** The four modes as shown (checked boxes) and as saved, e.g. "0010/0010" for ring only. */
	private static String modes(Activity sound) {
		String shown = "", saved = "";
		for (int i = 0; i < 4; i++) {
			shown += ((CheckBox) sound.findViewById(BOXES[i])).isChecked() ? 1 : 0;
			// A missing key defaults to true only for index 2, ring_mode, so untouched preferences
			// read "0010".
			saved += prefs().getBoolean(MODES[i], i == 2) ? 1 : 0;
		}
		return shown + "/" + saved;
	}

	@Test
	public void aSoundModeChosenFromTheMenuIsSavedAsTheOnlyOne() throws Exception {
		SettingSoundActivity sound = MessageMenuTest.open(R.id.sound_imagebutton);
		// Ring is on at first; tapping the second mode's panel switches both the boxes and the
		// saved flags to that mode, with no toast.
		assertEquals("0010/0010", modes(sound));
		sound.findViewById(R.id.tabsettings_textsize_panel).performClick();
		assertEquals("0100/0100", modes(sound));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void exactlyOneSoundModeStaysOn() {
		SettingSoundActivity sound = Robolectric.buildActivity(SettingSoundActivity.class).setup().get();
		// Two taps on the fourth mode's panel leave it on, and tapping its checked box does not
		// turn it off either.
		sound.findViewById(R.id.tabsettings_shareapp_panel).performClick();
		sound.findViewById(R.id.tabsettings_shareapp_panel).performClick();
		assertEquals("0001/0001", modes(sound));
		sound.findViewById(R.id.have_slice_vibrate_toggle).performClick();
		assertEquals("0001/0001", modes(sound));
		sound.findViewById(R.id.slice_toggle).performClick();
		assertEquals("1000/1000", modes(sound));
		// A new screen reads the saved mode back as "1000".
		assertEquals("1000/1000", modes(Robolectric.buildActivity(SettingSoundActivity.class).setup().get()));
	}

	/** Taps a time row, turns the picker to hour (and minute, unless negative), then presses button (0: Back). */
	private static void pick(Activity bother, int row, int hour, int minute, int button) {
		bother.findViewById(row).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's view is the TimePicker itself.
		TimePicker picker = (TimePicker) shadowOf(dialog).getView();
		picker.setCurrentHour(hour);
		// A negative minute leaves the picker's minute as it was shown.
		if (minute >= 0) {
			picker.setCurrentMinute(minute);
		}
		// Button 0 closes the dialog with cancel() instead of pressing one of its buttons.
		if (button == 0) {
			dialog.cancel();
		} else {
			dialog.getButton(button).performClick();
		}
		// Idling the main looper runs the callbacks the dialog posted before the labels are read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String hours(Activity bother) {
		return ((TextView) bother.findViewById(R.id.setfreetime_starttime_textview)).getText() + "-"
				+ ((TextView) bother.findViewById(R.id.setfreetime_endtime_textview)).getText();
	}

	@Test
	public void noDisturbHoursArePickedSavedAndReadBack() throws Exception {
		BotherActivity bother = MessageMenuTest.open(R.id.bother_imagebutton);
		// With nothing saved the hours show as 22:00-08:00.
		assertEquals("22:00-08:00", hours(bother));
		// On these pickers the negative button confirms the time.
		pick(bother, R.id.setfreetime_starttime_panel, 23, 15, DialogInterface.BUTTON_NEGATIVE);
		pick(bother, R.id.setfreetime_endtime_panel, 7, -1, DialogInterface.BUTTON_NEGATIVE);
		// The end keeps the picker's minute 00 since no minute was set.
		assertEquals("23:15-07:00", hours(bother));
		bother.findViewById(R.id.setfreetime_ok_button).performClick();
		assertEquals("免打扰时段设置成功", ShadowToast.getTextOfLatestToast());
		assertTrue(bother.isFinishing());
		// Saving writes bother_to_min as 0, matching 07:00, and a new screen reads 23:15-07:00
		// back.
		assertEquals(0, prefs().getInt("bother_to_min", -1));
		assertEquals("23:15-07:00", hours(Robolectric.buildActivity(BotherActivity.class).setup().get()));
	}

	@Test
	public void aCancelledPickIsDropped() {
		BotherActivity bother = Robolectric.buildActivity(BotherActivity.class).setup().get();
		// The positive button and a cancel both drop the pick, so the defaults 22, 0 and 8 are
		// saved.
		pick(bother, R.id.setfreetime_starttime_panel, 1, 30, DialogInterface.BUTTON_POSITIVE);
		pick(bother, R.id.setfreetime_endtime_panel, 6, 45, 0);
		assertEquals("22:00-08:00", hours(bother));
		bother.findViewById(R.id.setfreetime_ok_button).performClick();
		assertEquals(22, prefs().getInt("bother_from_hour", -1));
		assertEquals(0, prefs().getInt("bother_from_min", -1));
		assertEquals(8, prefs().getInt("bother_to_hour", -1));
	}

	@Test
	public void aCancelledPickKeepsTheOtherConfirmedOne() {
		BotherActivity bother = Robolectric.buildActivity(BotherActivity.class).setup().get();
		pick(bother, R.id.setfreetime_starttime_panel, 23, 15, DialogInterface.BUTTON_NEGATIVE);
		// The end's positive-button pick is dropped while the start's confirmed 23:15 is kept.
		pick(bother, R.id.setfreetime_endtime_panel, 6, 45, DialogInterface.BUTTON_POSITIVE);
		bother.findViewById(R.id.setfreetime_ok_button).performClick();
		assertEquals("23:15-08:00", hours(Robolectric.buildActivity(BotherActivity.class).setup().get()));
	}

	@Test
	public void aboutDescribesTheNoticeService() throws Exception {
		AboutAppActivity about = MessageMenuTest.open(R.id.about_imagebutton);
		// The about text contains the phrase defining warning notices, and its back button closes
		// the screen.
		assertTrue(((TextView) about.findViewById(R.id.content)).getText().toString().contains("预警信息，指可能发生突发事件"));
		about.findViewById(R.id.btn_back).performClick();
		assertTrue(about.isFinishing());
	}
}
