/*
 * Drives the battle, war, hideout and kachikomi helper activities through whole fights against the
 * StandInServer. launch logs a player in and places the player, battle URL and a Volley queue into
 * Shared the way MainActivity does, then builds the activity. Each turn, the test taps a skill
 * button and waits for the HP texts or a result dialog. A button's tag holds the next turn's
 * request and is cleared while a turn is in flight; tap and the waits rely on this. The
 * nyuinStopper and holdQueue fields must be set before launch, which reads them.
 */
package net.brarofen.ttbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.NoCache;

import net.brarofen.lib.tantora.engine.core.Account;
import net.brarofen.lib.tantora.engine.core.My;
import net.brarofen.stub.GameSite;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class HelperActivitiesTest extends AppTest {

	private Activity activity;
	private ActivityController<? extends Activity> controller;
	private RequestQueue queue;
	private My my;
	/**
	 * Copied into the player's browser parameters by launch, so it has no effect if set
	 * afterwards.
	 */
	private boolean nyuinStopper;
	/** the queue is started by the test itself, so the first page stays pending until then */
	private boolean holdQueue;

	/** Starts a helper as MainActivity does: Shared holds the player, the battle URL and the Volley queue. */
	private <T extends Activity> T launch(Class<T> cls, String url) {
		Account account = new Account();
		account.setEmail("taro@example.com");
		account.setPwd("secret");
		my = new My(account);
		// Must return 0. The session id this leaves in Net is what the stack's cookie carries
		// below.
		assertEquals(0, my.refreshAccountInfo(41));
		my.getAccount().getBrowserParameter().setNyuin_stopper(nyuinStopper);
		Shared shared = (Shared) RuntimeEnvironment.getApplication();
		shared.setMy(my);
		shared.setBattleUrl(url);
		// The stack sends the player's user agent and session cookie with each Volley request, so
		// the helper acts within the same logged-in session.
		CustomHurlStack stack = new CustomHurlStack(my.getNet().getUa(), "sid=" + my.getNet().getSid());
		// MainActivity's queue is already running when it starts a helper
		queue = new RequestQueue(new NoCache(), new BasicNetwork(stack));
		// When holdQueue is set the queue stays stopped, and the helper's first request waits in
		// it until the test starts the queue.
		if (!holdQueue) {
			queue.start();
		}
		shared.setStack(stack);
		shared.setRequestQueue(queue);
		// setup runs create, start and resume. visible attaches the window, so the views lay out
		// and can be clicked.
		controller = Robolectric.buildActivity(cls).setup().visible();
		activity = controller.get();
		return cls.cast(activity);
	}

	private String text(int parent, int id) {
		// Each player info panel holds its own hp view, so the lookup is scoped to the panel
		// first.
		return ((TextView) activity.findViewById(parent).findViewById(id)).getText().toString();
	}

	private Button button(int id) {
		return (Button) activity.findViewById(id);
	}

	/** Waits until the helper shows the given own and other HP. */
	private void awaitHp(String self, String other) {
		idleUntil(() -> text(R.id.player_info_self, R.id.hp).equals(self) && text(R.id.player_info_other, R.id.hp).equals(other));
	}

	private void awaitResult(int code) {
		// The helper finishes itself after setting its result, so the result code is read only
		// once the activity is finishing.
		idleUntil(() -> activity.isFinishing());
		assertEquals(code, shadowOf(activity).getResultCode());
	}

	private void tap(int id) {
		// The tag must be non-null, meaning a turn is ready, or next.contains throws. The
		// assertion after the click requires the click itself to clear the tag at once.
		String next = (String) button(id).getTag();
		button(id).performClick();
		assertEquals(null, button(id).getTag());
		assertTrue(next.contains("skill_id="));
	}

	/** Normal, war and hideout fights: three turns to a win over 60/50/80 HP opponents. */
	private void fightToAWin(Class<? extends Activity> cls, String url, int enemyHp, int attack) {
		// The player starts each fight at 40 HP, and the opponent's starting HP is passed in.
		game.player("taro@example.com").hp = 40;
		launch(cls, url);
		awaitHp("40", "" + enemyHp);
		assertNotNull(shownBitmap(activity.findViewById(R.id.player_info_self).findViewById(R.id.avatar_image)));
		assertEquals("回し蹴り", button(R.id.btn_waza2).getText().toString());
		tap(R.id.btn_attack);
		// A normal attack takes 20 from the opponent, and the opponent's attack comes off the
		// player. For battle, 40 and 60 with attack 15 become 25 and 40.
		awaitHp("" + (40 - attack), "" + (enemyHp - 20));
		assertEquals("鉄拳", button(R.id.btn_waza).getText().toString());
		tap(R.id.btn_waza);
		// The waza takes 30 more, 50 in all. Battle goes to 10 and 10, war to 20 and 20, and
		// hideout to 30 and 30.
		awaitHp("" + (40 - 2 * attack), "" + (enemyHp - 50));
		// The number of remaining turns is not fixed, so the test attacks until the result dialog
		// shows. After each tap it waits for either the next turn's tag or the dialog.
		while (latestDialog() == null || !latestDialog().isShowing()) {
			tap(R.id.btn_attack);
			idleUntil(() -> button(R.id.btn_attack).getTag() != null || (latestDialog() != null && latestDialog().isShowing()));
		}
		assertEquals("勝利！！！", title(latestDialog()));
		press(DialogInterface.BUTTON_POSITIVE);
		// Confirming the win dialog should finish the helper with RESULT_OK.
		awaitResult(Activity.RESULT_OK);
	}

	@Test
	public void battleWarAndHideoutHelpersFightToAWin() {
		fightToAWin(BattleHelperActivity.class, "https://tantora.jp/battle?other_id=501", 60, 15);
		fightToAWin(WarHelperActivity.class, "https://tantora.jp/war/battle?other_id=601", 70, 10);
		fightToAWin(AjitoHelperActivity.class, "https://tantora.jp/war/attack-ajito?team_id=9", 80, 5);
	}

	@Test
	public void helpersFightToALoss() {
		// An attack of 100 against the player's 40 HP ends every fight on the first exchange.
		game.opponents.get("501").attack = 100;
		game.opponents.get("601").attack = 100;
		game.opponents.get("9").attack = 100;
		String[][] fights = { { "https://tantora.jp/battle?other_id=501", "60" }, { "https://tantora.jp/war/battle?other_id=601", "70" },
				{ "https://tantora.jp/war/attack-ajito?team_id=9", "80" } };
		Class<?>[] helpers = { BattleHelperActivity.class, WarHelperActivity.class, AjitoHelperActivity.class };
		for (int i = 0; i < 3; i++) {
			game.player("taro@example.com").hp = 40;
			launch(helpers[i].asSubclass(Activity.class), fights[i][0]);
			awaitHp("40", fights[i][1]);
			tap(R.id.btn_attack);
			// The title only has to begin with the loss text.
			idleUntil(() -> latestDialog() != null && latestDialog().isShowing() && title(latestDialog()).startsWith("敗北"));
			press(DialogInterface.BUTTON_POSITIVE);
			awaitResult(Activity.RESULT_OK);
		}
	}

	@Test
	public void theNyuinStopperGreysTheButtonsAndHealingRepeatsTheRequest() {
		// With the stopper on and HP at 7, the helper is expected to refuse to fight: the attack
		// button is disabled and the info message is shown.
		game.player("taro@example.com").hp = 7;
		nyuinStopper = true;
		launch(BattleHelperActivity.class, "https://tantora.jp/battle?other_id=501");
		idleUntil(() -> text(R.id.player_info_self, R.id.hp).equals("7"));
		assertFalse(button(R.id.btn_attack).isEnabled());
		assertEquals("入院防止機能が働きました。回復してください。", ((TextView) activity.findViewById(R.id.infoMessage)).getText().toString());
		// Healing refills HP to 100 and enables attack again. The opponent is still at 60, so the
		// repeated request reloads the page without striking.
		button(R.id.btn_heal).performClick();
		idleUntil(() -> button(R.id.btn_attack).isEnabled());
		assertEquals("100", text(R.id.player_info_self, R.id.hp));
		assertEquals(60, game.opponents.get("501").hp);
	}

	@Test
	public void aHelperLeftWhileItsTurnIsPendingIgnoresTheAnswer() {
		// The queue is left stopped so that the first page request is still pending when the
		// activity is torn down.
		holdQueue = true;
		launch(AjitoHelperActivity.class, "https://tantora.jp/war/attack-ajito?team_id=9");
		String hpBefore = text(R.id.player_info_other, R.id.hp);
		AtomicBoolean finished = new AtomicBoolean();
		queue.addRequestFinishedListener(request -> finished.set(true));
		// The activity is paused, stopped and destroyed in lifecycle order, and only then is the
		// request allowed to run.
		controller.pause().stop().destroy();
		queue.start();
		// The finished listener fires when the request completes, but the response is delivered
		// through the main looper. The extra idle makes that delivery happen before the text is
		// compared with its earlier value.
		idleUntil(() -> finished.get());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(hpBefore, text(R.id.player_info_other, R.id.hp));
	}

	@Test
	public void theCaptchaPageReturns999WithTheRedirect() {
		// With the captcha flag on, the first page is expected to end the helper with code 999 and
		// the redirect URL as an extra.
		game.captcha = true;
		launch(WarHelperActivity.class, "https://tantora.jp/war/battle?other_id=601");
		awaitResult(999);
		assertEquals("https://tantora.jp/battle/handcheck?other_id=601", shadowOf(activity).getResultIntent().getStringExtra("redirect_url"));
	}

	@Test
	public void aLoggedOutPageLogsInAgainAndResumes() {
		launch(BattleHelperActivity.class, "https://tantora.jp/battle?other_id=501");
		awaitHp("40", "60");
		// Logging everyone out on the server makes the next turn fail. The helper should log in
		// again and return a ready tag, with the opponent still at 60. The following attack then
		// lands normally: 40 minus 15 and 60 minus 20.
		game.logoutAll();
		tap(R.id.btn_attack);
		idleUntil(() -> button(R.id.btn_attack).getTag() != null);
		assertEquals(60, game.opponents.get("501").hp);
		tap(R.id.btn_attack);
		awaitHp("25", "40");
	}

	private com.actionbarsherlock.view.MenuItem menu(int id) {
		// onOptionsItemSelected takes an ActionBarSherlock MenuItem, so the Robolectric item is
		// wrapped in one. Only its id matters.
		return new com.actionbarsherlock.internal.view.menu.MenuItemWrapper(new RoboMenuItem(id));
	}

	@Test
	public void kachikomiFightsWithThePagesSkillsToAWinAndALoss() {
		// The kachikomi helper takes its skills from the page, so the button label is read only
		// after the first turn is ready.
		game.bosses.get("1").hp = 40;
		launch(KachikomiHelperActivity.class, "https://tantora.jp/event_kachikomi18/battle?eid=1");
		idleUntil(() -> button(R.id.btn_attack).getTag() != null);
		assertEquals("鉄拳", button(R.id.btn_waza).getText().toString());
		assertEquals("40", text(R.id.player_info_other, R.id.hp));
		tap(R.id.btn_attack);
		// The attack takes the boss from 40 to 20 and the player to 20. The waza then finishes the
		// boss, which opens the boss dialog with its experience line.
		awaitHp("20", "20");
		tap(R.id.btn_waza);
		idleUntil(() -> latestDialog() != null && latestDialog().isShowing());
		assertEquals("大猛者Lv.50", title(latestDialog()));
		assertEquals("獲得経験値 120", ((TextView) latestDialog().findViewById(R.id.get_exp)).getText().toString());
		press(DialogInterface.BUTTON_POSITIVE);
		awaitResult(Activity.RESULT_OK);

		// In the second fight the player has 20 HP and the boss 100, so one exchange ends in a
		// loss.
		game.player("taro@example.com").hp = 20;
		game.bosses.get("1").hp = 100;
		launch(KachikomiHelperActivity.class, "https://tantora.jp/event_kachikomi18/battle?eid=1");
		idleUntil(() -> button(R.id.btn_attack).getTag() != null);
		tap(R.id.btn_attack);
		idleUntil(() -> latestDialog() != null && latestDialog().isShowing() && "敗北！！！".equals(title(latestDialog())));
	}

	@Test
	public void kachikomiGoesOnWhenTheBossHpHasSeparators() {
		// Boss HP is printed with separators. After one attack the server holds 1480, which is
		// 1500 minus 20, and the returning ready tag shows the helper kept parsing the page.
		game.hpSeparators = true;
		game.bosses.get("1").hp = game.bosses.get("1").hpMax = 1500;
		launch(KachikomiHelperActivity.class, "https://tantora.jp/event_kachikomi18/battle?eid=1");
		idleUntil(() -> button(R.id.btn_attack).getTag() != null);
		tap(R.id.btn_attack);
		idleUntil(() -> button(R.id.btn_attack).getTag() != null);
		assertEquals(1480, game.bosses.get("1").hp);
	}

	@Test
	public void kachikomiRescueRequestParticipantsAndSkillSettings() {
		KachikomiHelperActivity k = launch(KachikomiHelperActivity.class, "https://tantora.jp/event_kachikomi18/battle?eid=1");
		idleUntil(() -> button(R.id.btn_attack).getTag() != null);
		// Menu item 1 sends a rescue request, which adds the player's nickname to the boss's
		// participants. Item 2 opens the participant list dialog.
		k.onOptionsItemSelected(menu(1));
		idleUntil(() -> game.bosses.get("1").participants.contains("タロウ"));
		k.onOptionsItemSelected(menu(2));
		idleUntil(() -> latestDialog() != null && "参加リスト".equals(title(latestDialog())));
		assertEquals("タロウ", ((TextView) latestDialog().findViewById(R.id.rescue_list)).getText().toString().trim());
		press(DialogInterface.BUTTON_POSITIVE);

		// The skill dialog opens with the player's current second skill selected. Choosing index 2
		// and confirming should update both My's skill list and the server's second equipped slot.
		button(R.id.btn_set_skill).performClick();
		idleUntil(() -> latestDialog() != null && "得意技設定".equals(title(latestDialog())));
		Spinner second = (Spinner) latestDialog().findViewById(R.id.skill_2);
		assertEquals("回し蹴り(5)", second.getSelectedItem().toString());
		second.setSelection(2);
		press(DialogInterface.BUTTON_POSITIVE);
		idleUntil(() -> my.getSkillList().size() == 3 && my.getSkillList().get(2).skillName.equals("頭突き(2)"));
		assertEquals("13", game.player("taro@example.com").equippedSkills[1]);
	}
}
