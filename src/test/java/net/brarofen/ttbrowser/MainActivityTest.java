/*
 * Runs MainActivity, the game browser, against the StandInServer with real logins, and checks its
 * features end to end: session handling, bookmarks, quick recovery, equipment sets, presents,
 * kachikomi and heroic automation, settings, and helper results. open logs each player in, saves
 * the account list and opens the browser as the first player. openAs completes the WebView's login
 * by setting the session cookie and calling onPageFinished by hand. Robolectric's WebView does not
 * fetch pages, so tests feed page changes through pageFinished and read the loaded URLs from the
 * shadow.
 */
package net.brarofen.ttbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.toolbox.StringRequest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.brarofen.lib.tantora.engine.core.Account;
import net.brarofen.lib.tantora.engine.core.AccountManager;
import net.brarofen.lib.tantora.engine.core.Bookmark;
import net.brarofen.lib.tantora.engine.core.My;
import net.brarofen.stub.GameSite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {

	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private WebView web;
	private My my;
	/**
	 * Holds the logged-in players that are handed to Shared. open rebuilds this list, and openAs
	 * reuses it to switch to a second account.
	 */
	private final List<My> accountList = new ArrayList<>();

	/** Logs the players in, as the account list does, and opens the browser for the first. */
	private void open(String... emails) {
		// Clearing the list first means each open call starts from only the given players.
		accountList.clear();
		List<Account> stored = new ArrayList<>();
		for (String email : emails) {
			Account a = new Account();
			a.setEmail(email);
			a.setPwd("secret");
			My m = new My(a);
			// Must return 0 before the player is stored or used.
			assertEquals(0, m.refreshAccountInfo(41));
			accountList.add(m);
			stored.add(a);
		}
		new AccountManager(RuntimeEnvironment.getApplication()).saveAccountList(stored);
		openAs(accountList.get(0), accountList.get(0).getNet().getSid());
	}

	private void openAs(My m, String sid) {
		my = m;
		Shared shared = (Shared) RuntimeEnvironment.getApplication();
		shared.setAccountList(accountList);
		shared.setMy(my);
		controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
		activity = controller.get();
		web = (WebView) activity.findViewById(R.id.webView1);
		// the login the WebView posted answers with the session cookie
		CookieManager.getInstance().setCookie("https://tantora.jp", "sid=" + sid);
		// The cookie must be in place before onPageFinished, which is where the activity reads the
		// session into Net.
		client().onPageFinished(web, "https://tantora.jp/nologin/login/try");
	}

	private WebViewClient client() {
		return shadowOf(web).getWebViewClient();
	}

	private void pageFinished(String url) {
		// loadUrl only records the URL on the shadow, so onPageFinished is then called by hand, as
		// a real load would do.
		web.loadUrl(url);
		client().onPageFinished(web, url);
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void yes() {
		press(DialogInterface.BUTTON_POSITIVE);
	}

	private static void prompt(String value) {
		// Enters the value in the first EditText of the latest dialog and confirms it.
		find(latestDialog().getWindow().getDecorView(), EditText.class).setText(value);
		yes();
	}

	/** Waits for the message dialog that ends a task. */
	private static void awaitMessage(String text) {
		// Adding an empty string to getMessage turns a null message into text instead of throwing.
		idleUntil(() -> latestDialog() != null && latestDialog().isShowing() && text.equals(shadowOf(latestDialog()).getMessage() + ""));
	}

	private ListView list(int id) {
		return (ListView) activity.findViewById(id);
	}

	@Test
	public void opensLoggedInWithTheSessionInNetAndTheVolleyStack() throws Exception {
		// the app object fetches the maker's version string when it is created
		info("version.txt", "tantora-android [9.9.9]\n");
		// The version file is written before the first getApplication call. With lazy loading,
		// that call creates the app, and its creation fetches the version.
		idleUntil(() -> "tantora-android [9.9.9]".equals(((Shared) RuntimeEnvironment.getApplication()).getTantoraVersionString()));
		open("taro@example.com");
		String sid = my.getNet().getSid();
		// The stale sid in Net is replaced from the cookie when the browser reopens.
		my.getNet().setSid("stale");
		openAs(my, sid);
		assertEquals(sid, my.getNet().getSid());
		assertEquals("https://tantora.jp/my", shadowOf(web).getLastLoadedUrl());
		assertEquals("タロウ", ((TextView) activity.findViewById(R.id.nickname)).getText().toString());
		// The user agent is expected to end with the fetched version string.
		assertTrue(my.getNet().getUa().endsWith("tantora-android [9.9.9]"));
		// the shared Volley queue sends the same session
		AtomicReference<String> page = new AtomicReference<>();
		((Shared) activity.getApplication()).getRequestQueue().add(new StringRequest("https://tantora.jp/my", page::set, e -> page.set("error")));
		// The request through Shared's queue returns the player's page, which shows the queue
		// sends the same session.
		idleUntil(() -> page.get() != null);
		assertTrue(page.get().contains("タロウ"));
		// keep-alive service
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Opening the browser starts DummyService2, and destroying the activity stops it.
		assertEquals(DummyService2.class.getName(), service.getComponent().getClassName());

		click(R.id.btnReload);
		assertEquals(1, shadowOf(web).getReloadInvocations());
		// closing the browser stops the keep-alive service
		controller.destroy();
		assertEquals(DummyService2.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void reLoginOnTheGamesLoginLink() {
		open("taro@example.com");
		// login: is an in-page link that the client intercepts, returning true. The next finished
		// page then copies the fresh cookie into Net.
		assertTrue(client().shouldOverrideUrlLoading(web, "login:"));
		CookieManager.getInstance().setCookie("https://tantora.jp", "sid=fresh");
		client().onPageFinished(web, "https://tantora.jp/my");
		assertEquals("fresh", my.getNet().getSid());
	}

	@Test
	public void bookmarksAddOpenShareReorderDeleteAndReset() {
		open("taro@example.com", "hanako@example.com");
		pageFinished("https://tantora.jp/item/list");
		click(R.id.btnAddBookmark);
		// A blank name is rejected, so nothing is stored.
		prompt("  ");
		assertTrue(my.getAccount().getPrivateBookmarks().isEmpty());
		click(R.id.btnAddBookmark);
		prompt("アイテム");
		pageFinished("https://tantora.jp/present/list");
		click(R.id.btnAddBookmark);
		prompt("プレゼント");
		// Bookmarks are saved with the account, so a new AccountManager reading the stored list
		// sees both.
		assertEquals(2, new AccountManager(activity).loadAccountList().get(0).getPrivateBookmarks().size());

		click(R.id.btn_my_bookmark);
		ListView list = list(R.id.bookmark_list);
		idleUntil(() -> list.getChildCount() == 2);
		shadowOf(list).performItemClick(0);
		assertEquals("https://tantora.jp/item/list", shadowOf(web).getLastLoadedUrl());

		// Dragging the first row onto the second swaps the two, and the new order is saved.
		AccountListActivityTest.SortableListViewDrag.drag(list, list.getChildAt(0), list.getChildAt(1));
		assertEquals("プレゼント", new AccountManager(activity).loadAccountList().get(0).getPrivateBookmarks().get(0).getName());

		// Sharing the top row, now the present bookmark, is saved. Removing the second row, the
		// item bookmark, then leaves one bookmark.
		list.getChildAt(0).findViewById(R.id.btnShareBookmark).performClick();
		assertEquals("共有設定しました。", ShadowToast.getTextOfLatestToast());
		assertTrue(new AccountManager(activity).loadAccountList().get(0).getPrivateBookmarks().get(0).isShared());

		list.getChildAt(1).findViewById(R.id.btnRemoveBookmark).performClick();
		yes();
		assertEquals(1, my.getAccount().getPrivateBookmarks().size());

		// the other account sees the shared bookmark, and cannot change it
		MainActivity first = activity;
		// The second account's browser lists the first account's shared bookmark, with its remove
		// button hidden.
		openAs(accountList.get(1), accountList.get(1).getNet().getSid());
		ListView other = list(R.id.bookmark_list);
		idleUntil(() -> other.getChildCount() == 1);
		assertEquals("プレゼント", ((TextView) other.getChildAt(0).findViewById(R.id.bookmark_name)).getText().toString());
		assertEquals(View.GONE, other.getChildAt(0).findViewById(R.id.btnRemoveBookmark).getVisibility());

		// The test returns to the first account's activity for the reset, which clears that
		// account's stored bookmarks.
		activity = first;
		click(R.id.btn_reset_bookmark);
		yes();
		assertTrue(new AccountManager(activity).loadAccountList().get(0).getPrivateBookmarks().isEmpty());
	}

	@Test
	public void quickRecoveryWithAndWithoutConfirm() {
		open("taro@example.com");
		GameSite.Player p = game.player("taro@example.com");
		// With confirmation on, the button asks first. The recovery then fills HP to 100, shows a
		// toast and reloads the page once.
		click(R.id.btn_recovery);
		assertEquals("一発回復を実行しますか？", message(latestDialog()));
		yes();
		idleUntil(() -> "回復しました".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(100, p.hp);
		assertEquals(1, shadowOf(web).getReloadInvocations());

		// With confirmation off, no new dialog appears, and the second reload marks that the
		// recovery has finished.
		my.getAccount().getBrowserParameter().setRecovery_confirm(false);
		p.hp = 3;
		int dialogs = ShadowDialog.getShownDialogs().size();
		click(R.id.btn_recovery);
		idleUntil(() -> shadowOf(web).getReloadInvocations() == 2);
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		assertEquals(100, p.hp);
	}

	private static List<String> equipped(List<GameSite.Parts> parts) {
		List<String> ids = new ArrayList<>();
		for (GameSite.Parts x : parts) {
			if (x.equipped) ids.add(x.id);
		}
		return ids;
	}

	/** Remember, all off, arm, best by priorities and delete, for parts or avatar parts. */
	private void equipmentSets(int register, int allOff, int best, int listId, List<GameSite.Parts> parts, List<String> worn, List<String> bestBySpeed) {
		click(register);
		yes();
		prompt("いつもの");
		awaitMessage("記憶しました！");
		click(allOff);
		yes();
		awaitMessage("すべての" + (listId == R.id.parts_set_list ? "" : "アバター") + "パーツを外しました！");
		assertTrue(equipped(parts).isEmpty());

		ListView list = list(listId);
		idleUntil(() -> list.getCount() == 1);
		shadowOf(list).performItemClick(0);
		yes();
		awaitMessage("『いつもの』に切り替えました！");
		// Switching to the set restores exactly the parts that were worn when it was registered.
		assertEquals(worn, equipped(parts));

		// Priority 1 is set to the third entry and priority 3 to the first. Two confirmations
		// follow, and the message names speed as the chosen emphasis.
		click(best);
		((Spinner) latestDialog().findViewById(R.id.best_arm_1)).setSelection(2);
		((Spinner) latestDialog().findViewById(R.id.best_arm_3)).setSelection(0);
		yes();
		yes();
		awaitMessage("『スピード』重視の" + (listId == R.id.parts_set_list ? "" : "アバター") + "装備に切り替えました！");
		assertEquals(bestBySpeed, equipped(parts));

		idleUntil(() -> list.getChildCount() == 1);
		list.getChildAt(0).findViewById(R.id.btnRemovePartsSet).performClick();
		yes();
		// Deleting asks once and empties the list. The caller then checks that the stored sets are
		// gone too.
		assertEquals(0, list.getCount());
	}

	@Test
	public void equipmentAndAvatarSets() {
		open("taro@example.com");
		GameSite.Player p = game.player("taro@example.com");
		equipmentSets(R.id.btn_register_partsset, R.id.btn_all_unarm, R.id.btn_best_arm, R.id.parts_set_list, p.parts,
				Arrays.asList("p1", "p3", "p5"), Arrays.asList("p2", "p3", "p5"));
		assertTrue(new AccountManager(activity).loadAccountList().get(0).getPartsSets().isEmpty());
		equipmentSets(R.id.btn_register_avatar_partsset, R.id.btn_all_unarm_avatar, R.id.btn_best_arm_avatar, R.id.avatar_parts_set_list,
				p.avatarParts, Arrays.asList("a1", "a3"), Arrays.asList("a2", "a3"));
	}

	@Test
	public void presentsPeriodSelectionCountAndReceive() {
		open("taro@example.com");
		click(R.id.btn_present);
		// The second period choice opens a date picker.
		latestDialog().getListView().performItemClick(null, 1, 1);
		// DatePicker months are zero-based, so 11 appears as month 12 in the confirmation message.
		shadowOf(Looper.getMainLooper()).idle();
		((DatePickerDialog) latestDialog()).updateDate(2026, 11, 1);
		yes();
		assertEquals("2026/12/01までの未受け取りプレゼントを表示します。よろしいですか？", message(latestDialog()));
		yes();
		ListView heal = list(R.id.present_list);
		// The loaded presents fold into one group of five.
		idleUntil(() -> heal.getCount() == 1);
		PresentItemGroup group = (PresentItemGroup) heal.getItemAtPosition(0);
		assertEquals(5, group.getNumTotal());

		click(R.id.btn_all_select_present);
		assertEquals(5, group.numSelected());
		click(R.id.btn_all_deselect_present);
		assertEquals(0, group.numSelected());
		shadowOf(heal).performItemClick(0);
		// Non-numeric input is refused with an error message. Entering 2 then selects two.
		prompt("たくさん");
		assertEquals("受け取り数量を正しく入力してください。", message(latestDialog()));
		shadowOf(heal).performItemClick(0);
		prompt("2");
		assertEquals(2, group.numSelected());

		click(R.id.btn_receive_present);
		yes();
		awaitMessage("プレゼントの受け取りが完了しました。");
		// The group stays listed after receiving. The server keeps one present of that kind, and
		// the receipt time is stored on the account.
		assertEquals(1, heal.getCount());
		assertEquals(1, game.player("taro@example.com").presents.stream().filter(x -> x.name.startsWith("焼")).count());
		assertNotNull(my.getAccount().getPrevPresendReceiveDateTime());

		// the third choice: up to the previous receipt
		click(R.id.btn_search_present);
		// Once a receipt time exists, the period dialog offers a third choice.
		assertEquals(3, latestDialog().getListView().getCount());
	}

	@Test
	public void autoKachikomiConfirm() {
		open("taro@example.com");
		pageFinished("https://tantora.jp/kachikomi");
		// The kachikomi footer shows only on kachikomi pages.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.footerKachikomi).getVisibility());
		click(R.id.btn_auto_kachikomi_confirm);
		awaitMessage("カチコミの確認が完了しました！");
		// After the confirm run, every kachikomi flag on the server is set.
		assertFalse(game.player("taro@example.com").kachikomi.containsValue(false));
		pageFinished("https://tantora.jp/my");
		assertEquals(View.GONE, activity.findViewById(R.id.footerKachikomi).getVisibility());
	}

	@Test
	public void autoHeroicAndTheJavascriptInterface() {
		open("taro@example.com");
		pageFinished("https://tantora.jp/event_heroic3/battle");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.footerHeroic).getVisibility());
		Button toggle = (Button) activity.findViewById(R.id.btn_auto_heroic);
		// Starting sets the tag to stop and reloads the page through JavaScript. Each finished
		// battle page then gets a script injected.
		toggle.performClick();
		assertEquals("stop", toggle.getTag());
		assertEquals("javascript:window.location.reload( true )", shadowOf(web).getLastLoadedUrl());
		client().onPageFinished(web, "https://tantora.jp/event_heroic3/battle");
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:(function(d){"));

		// This is the interface the page script calls, registered under the name Android.
		MainActivity.JSInterface js = (MainActivity.JSInterface) shadowOf(web).getJavascriptInterface("Android");
		my.getAccount().getBrowserParameter().setHeroic_skill_id("2");
		// heroic_skill_id 2 is read as index 2. The previous index starts at -1 and keeps whatever
		// value the script sets.
		assertEquals(2, js.getHeroicSkillIndex());
		assertEquals(my.getAccount().getBrowserParameter().getHeroic_heal_line(), js.getHeroicHealLine());
		assertEquals(-1, js.getHeroicPrevSkillIndex());
		js.setHeroicPrevSkillIndex(1);
		assertEquals(1, js.getHeroicPrevSkillIndex());
		game.player("taro@example.com").hp = 1;
		// heal posts healComplete to the page once the server has refilled HP.
		js.heal(true, false, false);
		idleUntil(() -> "javascript:healComplete();".equals(shadowOf(web).getLastLoadedUrl()));
		assertEquals(100, game.player("taro@example.com").hp);

		// Leaving the heroic page hides the footer and resets the toggle to start.
		pageFinished("https://tantora.jp/my");
		assertEquals(View.GONE, activity.findViewById(R.id.footerHeroic).getVisibility());
		assertEquals("start", toggle.getTag());
	}

	@Test
	public void settingsRoundTripAndBackClosesDrawers() {
		open("taro@example.com");
		my.getAccount().getBrowserParameter().setWar_kiai_item_id("1721");
		my.getAccount().getBrowserParameter().setHeroic_hp_item_id("1722");
		my.getAccount().getBrowserParameter().setHeroic_stamina_item_id("1723");
		my.getAccount().getBrowserParameter().setHeroic_kiai_item_id("1724");
		// The preference button copies the browser parameters into the default SharedPreferences
		// before it starts PreferenceActivity.
		activity.findViewById(R.id.btn_preference).performClick();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		assertEquals("1721", prefs.getString("war_kiai_item_id", null));
		assertEquals(List.of("1722", "1723", "1724"), List.of(prefs.getString("heroic_hp_item_id", ""),
				prefs.getString("heroic_stamina_item_id", ""), prefs.getString("heroic_kiai_item_id", "")));
		Intent intent = started(activity, PreferenceActivity.class);
		// A parameter changed while settings is open takes effect only when the result comes back.
		// Before that, the kachikomi URL is not intercepted; afterwards it is, and the kachikomi
		// helper starts.
		my.getAccount().getBrowserParameter().setKachikomi_helper(true);
		assertFalse(client().shouldOverrideUrlLoading(web, "https://tantora.jp/event_kachikomi18/battle?eid=1"));
		shadowOf(activity).receiveResult(intent, 0, null);
		assertTrue(client().shouldOverrideUrlLoading(web, "https://tantora.jp/event_kachikomi18/battle?eid=1"));
		assertNotNull(started(activity, KachikomiHelperActivity.class));

		// The equip button opens the parts-set drawer. Two seconds of looper time let the slide
		// finish, and the back key then closes the drawer.
		click(R.id.btn_equip);
		SlidingDrawer drawer = (SlidingDrawer) activity.findViewById(R.id.drawer_parts_sets);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(drawer.isOpened());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(drawer.isOpened());
	}

	/** Sets helper switches as the settings screen does, and comes back from it. */
	private void settings(boolean battle, boolean war, boolean autoSelect) {
		// The switches are changed before the preference screen opens, and returning from it with
		// any result makes the activity pick them up.
		my.getAccount().getBrowserParameter().setBattle_helper(battle);
		my.getAccount().getBrowserParameter().setWar_helper(war);
		my.getAccount().getBrowserParameter().setWar_enable_auto_select_target(autoSelect);
		activity.findViewById(R.id.btn_preference).performClick();
		shadowOf(activity).receiveResult(started(activity, PreferenceActivity.class), 0, null);
	}

	@Test
	public void helperResultsLoadTheRedirectAndCheckForAStrongEnemy() {
		open("taro@example.com");
		settings(true, false, false);
		// With the battle helper on, a battle URL starts BattleHelperActivity and stores the URL
		// in Shared.
		client().shouldOverrideUrlLoading(web, "https://tantora.jp/battle?other_id=501");
		Intent battle = started(activity, BattleHelperActivity.class);
		assertEquals("https://tantora.jp/battle?other_id=501", ((Shared) activity.getApplication()).getBattleUrl());
		// Result 999 loads the redirect URL taken from the extra.
		shadowOf(activity).receiveResult(battle, 999, new Intent().putExtra("redirect_url", "https://tantora.jp/battle/handcheck?other_id=501"));
		assertEquals("https://tantora.jp/battle/handcheck?other_id=501", shadowOf(web).getLastLoadedUrl());

		TextView notice = (TextView) activity.findViewById(R.id.infoMessage);
		// RESULT_OK goes back to the battle list and checks for a strong enemy, showing the notice
		// while game.mosa is set. Once it is cleared, the next check hides the notice.
		shadowOf(activity).receiveResult(battle, android.app.Activity.RESULT_OK, null);
		assertEquals("https://tantora.jp/battle/list", shadowOf(web).getLastLoadedUrl());
		idleUntil(() -> notice.getVisibility() == View.VISIBLE);
		assertEquals("猛者出現中!!!", notice.getText().toString());
		game.mosa = false;
		shadowOf(activity).receiveResult(battle, android.app.Activity.RESULT_OK, null);
		idleUntil(() -> notice.getVisibility() == View.GONE);
	}

	@Test
	public void warAutoSelectPicksAMemberOrTheHideout() {
		open("taro@example.com");
		settings(false, true, true);
		String list = "https://tantora.jp/war/member-list?team_id=9";
		// The member list is intercepted and a member with HP left is picked, so the target is
		// either 601 or 602.
		assertTrue(client().shouldOverrideUrlLoading(web, list));
		started(activity, WarHelperActivity.class);
		assertTrue(((Shared) activity.getApplication()).getBattleUrl().matches("https://tantora.jp/war/battle\\?other_id=60[12]"));

		// With both members at 0 HP, the hideout is attacked instead.
		game.opponents.get("601").hp = 0;
		game.opponents.get("602").hp = 0;
		client().shouldOverrideUrlLoading(web, list);
		started(activity, AjitoHelperActivity.class);
		assertEquals("https://tantora.jp/war/attack-ajito?team_id=9", ((Shared) activity.getApplication()).getBattleUrl());
	}
}
