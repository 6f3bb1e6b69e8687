/*
 * Robolectric tests for AccountListActivity covering the startup server checks, ads, account
 * registration and editing, refresh, reordering and deletion, export and import, and exit. Each
 * test seeds accounts and server text files through AppTest helpers, launches the activity and
 * drives its dialogs with press. It then asserts on views, on the dialogs shown and on the account
 * list read back from storage through AccountManager.
 */
package net.brarofen.ttbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.brarofen.lib.tantora.engine.core.Account;
import net.brarofen.lib.tantora.engine.core.AccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountListActivityTest extends AppTest {

	/**
	 * Set by launch or directly by a test, and read by the helpers below.
	 */
	private AccountListActivity activity;

	/**
	 * Builds and shows the activity, then waits until the adapter exists, since the list is filled
	 * after asynchronous loading; every test that reads rows launches first.
	 */
	private void launch() {
		activity = Robolectric.buildActivity(AccountListActivity.class).setup().visible().get();
		idleUntil(() -> activity.getListAdapter() != null);
	}

	private ListView list() {
		return activity.getListView();
	}

	/**
	 * Waits until the ListView has laid out at least position + 1 child views; getChildAt counts
	 * only laid-out children, which suits the short lists used here.
	 */
	private View row(int position) {
		idleUntil(() -> list().getChildCount() > position);
		return list().getChildAt(position);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Reads the saved list through a fresh AccountManager, so assertions check what was persisted,
	 * not only what the adapter shows.
	 */
	private List<String> storedEmails() {
		List<String> emails = new ArrayList<>();
		for (Account a : new AccountManager(activity).loadAccountList()) {
			emails.add(a.getEmail());
		}
		return emails;
	}

	/**
	 * Titles of every dialog shown since the last ShadowDialog.reset, in the order shown.
	 */
	private List<String> shownTitles() {
		List<String> titles = new ArrayList<>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			titles.add(title(d));
		}
		return titles;
	}

	@Test
	public void killSwitchShowsItsMessageThenFinishes() throws Exception {
		info("kill.txt", "1|このアプリは終了しました");
		// Built without visible or launch because no list is awaited; the test waits only for the
		// stop dialog.
		activity = Robolectric.buildActivity(AccountListActivity.class).setup().get();
		idleUntil(() -> latestDialog() != null);
		assertEquals("このアプリは終了しました", message(latestDialog()));
		// The activity stays open until the dialog's positive button is pressed.
		assertFalse(activity.isFinishing());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void startShowsTheListNoticesAndAdsAndTheReleaseNoteOncePerVersion() throws Exception {
		accounts("taro@example.com");
		info("information.txt", "7|<b>お知らせです</b>|||||||||||||0");
		// Version code 999 is high enough that the update dialog appears.
		info("update.txt", "999|新しい版があります");
		// Read with CheckForControlFlagTask's layout: ads on, mode 1, hide on click, 15 minutes,
		// ad type 1, banner type 0.
		info("flags.txt", "0|1|1|15|1|0");
		launch();
		// The release note, information and update dialogs all appear on the first start.
		idleUntil(() -> ShadowDialog.getShownDialogs().size() == 3);
		assertTrue(shownTitles().containsAll(List.of("リリースノート", "お知らせ", "アプリ更新のお知らせ")));
		assertEquals(1, list().getCount());
		View ad = activity.findViewById(R.id.ad_container);
		// Ad type 1 puts one banner view in the ad container while the reward container stays
		// hidden.
		idleUntil(() -> ((ViewGroup) ad).getChildCount() == 1);
		assertEquals(View.GONE, activity.findViewById(R.id.reward_ad_container).getVisibility());

		// an ad click hides the banner (ad type 1, hide on click)
		((ViewGroup) ad).getChildAt(0).performClick();
		assertEquals(View.GONE, ad.getVisibility());

		// Clearing the recorded dialogs and launching again shows only the update dialog: the
		// release note and the information with the same ID are not repeated, while the update
		// notice appears again.
		ShadowDialog.reset();
		launch();
		idleUntil(() -> ShadowDialog.getShownDialogs().size() == 1);
		assertEquals(List.of("アプリ更新のお知らせ"), shownTitles());
	}

	@Test
	public void registeringAndEditingAnAccountAndAnEmptyFieldIsRefused() {
		launch();
		activity.findViewById(R.id.btn_add_account).performClick();
		Intent intent = started(activity, AccountRegisterActivity.class);
		AccountRegisterActivity register = Robolectric.buildActivity(AccountRegisterActivity.class, intent).setup().get();
		((EditText) register.findViewById(R.id.email)).setText("taro@example.com");
		// Pressing register with only the email filled is refused with a dialog, and the screen
		// stays open.
		register.findViewById(R.id.btn_register).performClick();
		assertEquals("メールアドレスとパスワードを入力してください。", message(latestDialog()));
		assertFalse(register.isFinishing());
		((EditText) register.findViewById(R.id.password)).setText("secret");
		register.findViewById(R.id.btn_register).performClick();
		// With both fields filled, the screen finishes with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());

		// The two activities are unconnected here, so the result intent is fed back to the list by
		// hand, which then adds the account and saves it.
		shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, shadowOf(register).getResultIntent());
		assertEquals(1, list().getCount());
		assertEquals(List.of("taro@example.com"), storedEmails());

		// 編集 opens the same screen filled in from the account, and saves over the same account
		String uid = new AccountManager(activity).loadAccountList().get(0).getUid();
		row(0).findViewById(R.id.btnEditAccount).performClick();
		intent = started(activity, AccountRegisterActivity.class);
		register = Robolectric.buildActivity(AccountRegisterActivity.class, intent).setup().get();
		assertEquals("taro@example.com", text(register.getWindow().getDecorView(), R.id.email));
		((EditText) register.findViewById(R.id.email)).setText("hanako@example.com");
		register.findViewById(R.id.btn_register).performClick();
		shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, shadowOf(register).getResultIntent());
		assertEquals(List.of("hanako@example.com"), storedEmails());
		// The same uid after the edit shows the entry was overwritten rather than removed and
		// added again.
		assertEquals(uid, new AccountManager(activity).loadAccountList().get(0).getUid());
		// The row text changes only after the list reloads, hence the wait.
		idleUntil(() -> text(row(0), R.id.email).equals("hanako@example.com"));
	}

	@Test
	public void refreshFillsTheRowsAndShowsTheAccessRestriction() {
		accounts("taro@example.com", "banned@example.com");
		launch();
		activity.findViewById(R.id.btn_refresh).performClick();
		// Waits for both rows to fill after refresh; the restricted account shows its notice in
		// the level field instead of a level.
		idleUntil(() -> text(row(0), R.id.nickname).equals("タロウ") && text(row(1), R.id.level).startsWith("アクセス"));
		assertEquals("LV.12", text(row(0), R.id.level));
		assertEquals("アクセス制限中です...", text(row(1), R.id.level));
		assertTrue(row(1).findViewById(R.id.level).isShown());
		// The avatar view must hold a bitmap after the first refresh.
		assertNotNull(shownBitmap(row(0).findViewById(R.id.avatar_image)));

		// a second refresh puts the avatar back, and it stays through later layout passes
		game.player("taro@example.com").level = 13;
		activity.findViewById(R.id.btn_refresh).performClick();
		idleUntil(() -> text(row(0), R.id.level).equals("LV.13"));
		list().requestLayout();
		assertNotNull(shownBitmap(row(0).findViewById(R.id.avatar_image)));
		list().requestLayout();
		assertNotNull(shownBitmap(row(0).findViewById(R.id.avatar_image)));
	}

	@Test
	public void deleteAndDragReorderAreSaved() {
		accounts("taro@example.com", "hanako@example.com", "banned@example.com");
		launch();
		// Dragging the first row onto the second swaps them, and the new order is saved at once.
		SortableListViewDrag.drag(list(), row(0), row(1));
		assertEquals(List.of("hanako@example.com", "taro@example.com", "banned@example.com"), storedEmails());

		// Deleting asks for confirmation; only after the positive button is the third account
		// removed from storage and the list.
		row(2).findViewById(R.id.btnRemoveAccount).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of("hanako@example.com", "taro@example.com"), storedEmails());
		assertEquals(2, list().getCount());
	}

	/**
	 * Types value into the EditText of the newest dialog and confirms it; used for the export
	 * file-name prompt.
	 */
	private void prompt(String value) {
		AlertDialog dialog = latestDialog();
		find(dialog.getWindow().getDecorView(), EditText.class).setText(value);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void exportImportAndDeleteAnExportedFile() {
		accounts("taro@example.com");
		launch();
		AccountManager am = new AccountManager(activity);
		activity.findViewById(R.id.btn_export_account_list).performClick();
		AlertDialog first = latestDialog();
		// An empty name is refused: an error message is shown and the name prompt opens again on
		// top, so the error is the second-newest dialog.
		prompt("");
		assertEquals("保存するファイル名を入力してください。", message(ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 2)));
		assertTrue(latestDialog() != first && title(latestDialog()).equals("アカウントリストのエクスポート"));
		prompt("mylist");
		// Answering the follow-up question positively leads to the encrypted export.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("アカウントリストを暗号化してエクスポートしました。", message(latestDialog()));

		activity.findViewById(R.id.btn_export_account_list).performClick();
		prompt("mylist");
		// Reusing a saved name asks before overwriting.
		assertEquals("mylistは既に存在しています。上書きしますか？", message(latestDialog()));
		press(DialogInterface.BUTTON_POSITIVE);
		// After the overwrite is confirmed, the negative answer leads to an unencrypted export.
		press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("アカウントリストを暗号化せずにエクスポートしました。", message(latestDialog()));

		// Empties the stored list so that the import's result is visible.
		am.saveAccountList(new ArrayList<>());
		activity.findViewById(R.id.btn_import_account_list).performClick();
		// Passes the first dialog with its positive button; confirming again with no file chosen
		// only shows a prompt to choose one.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("ファイルを選択してください。", message(latestDialog()));
		press(DialogInterface.BUTTON_POSITIVE);
		// Picks the first file in the chooser and confirms, then confirms the import question, so
		// the exported account returns to storage and the list.
		latestDialog().getListView().performItemClick(null, 0, 0);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("『mylist』をインポートしますか？", message(latestDialog()));
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("アカウントリストをインポートしました。", message(latestDialog()));
		assertEquals(List.of("taro@example.com"), storedEmails());
		assertEquals(1, list().getCount());

		activity.findViewById(R.id.btn_import_account_list).performClick();
		latestDialog().getListView().performItemClick(null, 0, 0);
		// The chooser's neutral button leads to a delete confirmation; afterwards the file no
		// longer exists.
		press(DialogInterface.BUTTON_NEUTRAL);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("『mylist』を削除しました。", message(latestDialog()));
		assertFalse(am.accountListFileExists("mylist"));
	}

	@Test
	public void helpAppWideSettingsAndBackToExit() {
		launch();
		// The help button shows an explanation dialog containing a TextView.
		activity.findViewById(R.id.btn_account_list_help).performClick();
		assertEquals("アカウント共有機能について", title(latestDialog()));
		assertNotNull(find(latestDialog().getWindow().getDecorView(), TextView.class));

		activity.findViewById(R.id.btn_account_list_preference).performClick();
		Intent intent = started(activity, AccountListPreferenceActivity.class);
		// Returning from the settings screen, even with RESULT_CANCELED and no data, shows the
		// reopen-the-app notice.
		shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
		assertEquals("設定を変更した場合、変更を有効にするにはアプリを開きなおしてください。", message(latestDialog()));

		// The back key asks before exiting, and the positive answer finishes the activity.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("アプリを終了しますか？", message(latestDialog()));
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void tappingARowOpensTheBrowserForThatAccount() {
		accounts("hanako@example.com");
		launch();
		// Tapping the row starts MainActivity and makes that row's My the application's shared My,
		// carrying the seeded account's name.
		shadowOf(list()).performItemClick(0);
		started(activity, MainActivity.class);
		Shared shared = (Shared) activity.getApplication();
		assertSame(list().getItemAtPosition(0), shared.getMy());
		assertEquals("ハナコ", shared.getMy().getAccount().getName());
	}

	@Test
	public void theRewardVideoHidesTheAds() throws Exception {
		// The same flags as the start test except ad type 2, which shows the reward ad container
		// instead of a banner.
		info("flags.txt", "0|1|1|15|2|0");
		launch();
		View reward = activity.findViewById(R.id.reward_ad_container);
		idleUntil(() -> reward.getVisibility() == View.VISIBLE);
		activity.findViewById(R.id.btn_reward_ad_confirm).performClick();
		// Choosing the first option in the confirm dialog and running pending main-looper work
		// hides both containers and reports it in a dialog.
		latestDialog().getListView().performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, reward.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.ad_container).getVisibility());
		assertEquals("広告が非表示になりました。", message(latestDialog()));
	}

	/** Long-press on one row, move over another, release. */
	static class SortableListViewDrag {
		/**
		 * Simulates a drag on the sortable list. The long-press listener starts the drag, then a
		 * move to the target row's vertical centre and a release there drop it. Idling the main
		 * looper runs any posted work, such as saving the order.
		 */
		static void drag(ListView listView, View from, View to) {
			int position = listView.getPositionForView(from);
			listView.getOnItemLongClickListener().onItemLongClick(listView, from, position, position);
			long t = SystemClock.uptimeMillis();
			// The target row's vertical centre in list coordinates; the x of 10 only needs to lie
			// inside the list.
			float y = to.getTop() + to.getHeight() / 2f;
			// Both events reuse one timestamp, and the last argument to obtain is meta state 0.
			listView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y, 0));
			listView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, y, 0));
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
