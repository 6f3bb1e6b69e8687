/*
 * Robolectric tests for the preferences screen, checking that each edit reaches stored data rather
 * than only the in-memory objects. Before each test, open() saves two accounts through
 * AccountManager and puts them into the Shared application, with `my` as the current account. Only
 * then is the activity built. Each test drives a preference or button, presses a dialog's positive
 * button through AppTest, and then reads the account list back from storage to check the result.
 */
package net.brarofen.ttbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.io.File;
import java.util.Arrays;

import net.brarofen.lib.tantora.engine.core.Account;
import net.brarofen.lib.tantora.engine.core.AccountManager;
import net.brarofen.lib.tantora.engine.core.BrowserParameter;
import net.brarofen.lib.tantora.engine.core.My;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceActivityTest {

	/**
	 * The current account, saved first in open(), so saved() finds its parameters at list index 0.
	 */
	private My my;
	/**
	 * The second account, which the copy test expects at stored index 1.
	 */
	private My other;
	private PreferenceActivity activity;

	@Before
	public void open() {
		// The cast holds only while the test application class is Shared.
		Shared shared = (Shared) RuntimeEnvironment.getApplication();
		my = new My(account("a@example.com"));
		other = new My(account("b@example.com"));
		AccountManager am = new AccountManager(shared);
		am.saveAccountList(Arrays.asList(my.getAccount(), other.getAccount()));
		shared.setMy(my);
		shared.setAccountList(Arrays.asList(my, other));
		// Building the activity comes last, so it starts after the application already holds both
		// accounts. setup() takes it through create, start and resume.
		activity = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
	}

	private static Account account(String email) {
		Account a = new Account();
		a.setEmail(email);
		return a;
	}

	/**
	 * Reads a new list from storage each time, so an assertion passes only if the change was
	 * saved, not merely set on `my`'s object.
	 */
	private BrowserParameter saved() {
		return new AccountManager(activity).loadAccountList().get(0).getBrowserParameter();
	}

	@SuppressWarnings("deprecation")
	private void click(String key) {
		Preference pref = activity.findPreference(key);
		pref.performClick(activity.getPreferenceScreen());
		// Runs the tasks posted to the main looper, so a dialog opened by the click is showing
		// before the test looks for it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void ok() {
		AppTest.press(DialogInterface.BUTTON_POSITIVE);
	}

	@SuppressWarnings("deprecation")
	@Test
	public void eachKindOfPreferenceChangesTheAccountAndIsSaved() {
		// A click toggles the checkbox, so the false result after one click means it starts
		// checked.
		click("recovery_hp");
		assertFalse(((CheckBoxPreference) activity.findPreference("recovery_hp")).isChecked());
		assertFalse(saved().isRecovery_hp());

		click("war_hp_item_id");
		AlertDialog dialog = AppTest.latestDialog();
		((Spinner) dialog.findViewById(R.id.hp_item_1)).setSelection(2);
		((Spinner) dialog.findViewById(R.id.hp_item_2)).setSelection(0);
		((Spinner) dialog.findViewById(R.id.hp_item_3)).setSelection(1);
		ok();
		// The expected text depends on what the three spinners list at positions 2, 0 and 1, so
		// changing those lists changes this value.
		assertEquals("1722,255", saved().getWar_hp_item_id());

		click("nyuin_stopper_threshold");
		AppTest.find(AppTest.latestDialog().getWindow().getDecorView(), SeekBar.class).setProgress(35);
		ok();
		assertEquals(35, saved().getNyuin_stopper_threshold());
		assertTrue(activity.findPreference("nyuin_stopper_threshold").getSummary().toString().contains("35%"));

		click("heroic_skill_id");
		// No click() helper applies to a list item, so the looper is idled by hand to let the
		// choice be handled and saved.
		AppTest.latestDialog().getListView().performItemClick(null, 2, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2", saved().getHeroic_skill_id());
		assertEquals("得意技2", activity.findPreference("heroic_skill_id").getSummary().toString());
	}

	@Test
	public void copySettingsGivesEveryAccountItsOwnCopy() {
		// Set only in memory, so the copy must take it from `my`'s live object.
		my.getAccount().getBrowserParameter().setNyuin_stopper_threshold(42);
		activity.findViewById(R.id.btn_copy_setting).performClick();
		ok();
		BrowserParameter copied = other.getAccount().getBrowserParameter();
		assertEquals(42, copied.getNyuin_stopper_threshold());
		// The copy must be a separate object, or a later edit on one account would show up on the
		// other.
		assertNotSame(my.getAccount().getBrowserParameter(), copied);
		assertEquals(42, new AccountManager(activity).loadAccountList().get(1).getBrowserParameter().getNyuin_stopper_threshold());
		assertEquals("設定のコピーが完了しました。", AppTest.message(AppTest.latestDialog()));
		// an edit after the copy is still this account's
		click("recovery_hp");
		// Index 0 is still `my`'s account, and one click turns its checked box off.
		assertFalse(saved().isRecovery_hp());
	}

	@Test
	public void clearCacheEmptiesTheCacheDir() throws Exception {
		File cached = new File(activity.getCacheDir(), "page.html");
		// createNewFile returns true only when the file did not exist, so the test starts from a
		// file it made.
		assertTrue(cached.createNewFile());
		activity.findViewById(R.id.btn_clear_cache).performClick();
		ok();
		assertFalse(cached.exists());
		assertEquals("キャッシュデータをクリアしました。", AppTest.message(AppTest.latestDialog()));
	}
}
