/*
 * Runs the app's game AsyncTasks against the StandInServer and checks their effect on the
 * server-side player state: login error codes, item-based recovery, best-equipment choice, and
 * loading and receiving presents. Each task is started on the thread pool, and the test idles the
 * main looper until a callback writes the shared done reference; done must therefore be cleared
 * before each run. Most tests log in fresh through My.login and then read or change the GameSite
 * player that the server serves.
 */
package net.brarofen.ttbrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.brarofen.lib.tantora.android.RefreshAccountInfoTask;
import net.brarofen.lib.tantora.android.RefreshAccountInfoTaskCallback;
import net.brarofen.lib.tantora.engine.core.Account;
import net.brarofen.lib.tantora.engine.core.BrowserParameter;
import net.brarofen.lib.tantora.engine.core.My;
import net.brarofen.lib.tantora.engine.core.PresentItem;
import net.brarofen.stub.GameSite;
import net.brarofen.ttbrowser.tasks.BestArmAvatarTask;
import net.brarofen.ttbrowser.tasks.BestArmTask;
import net.brarofen.ttbrowser.tasks.GameTask;
import net.brarofen.ttbrowser.tasks.LoadPresentTask;
import net.brarofen.ttbrowser.tasks.ReceivePresentTask;
import net.brarofen.ttbrowser.tasks.RecoveryTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameTasksTest extends AppTest {

	/**
	 * Holds finish, error or an error code as text. Null means the task is still running, and that
	 * is the condition idleUntil waits on.
	 */
	private final AtomicReference<String> done = new AtomicReference<>();
	private final GameTask.Callback callback = new GameTask.Callback() {
		@Override
		public void onFinish() {
			done.set("finish");
		}

		@Override
		public void onError() {
			done.set("error");
		}
	};

	private String run(AsyncTask<Void, ?, ?> task) {
		// Cleared first, so a value left by the previous task does not end the wait at once.
		done.set(null);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		idleUntil(() -> done.get() != null);
		return done.get();
	}

	private static My my(String email, String pwd) {
		Account account = new Account();
		account.setEmail(email);
		account.setPwd(pwd);
		return new My(account);
	}

	private My loggedIn() throws Exception {
		My my = my("taro@example.com", "secret");
		// login must return 0 here. Any other value fails the test before a task is built on a My
		// that is not logged in.
		assertEquals(0, my.login());
		return my;
	}

	private String refresh(My my) {
		done.set(null);
		new RefreshAccountInfoTask(RuntimeEnvironment.getApplication(), my, new RefreshAccountInfoTaskCallback() {
			@Override
			public void onFinish(My my) {
				done.set("finish");
			}

			@Override
			public void onError(My my, int errorCode) {
				done.set(String.valueOf(errorCode));
			}

			@Override
			public void onProgress(My my) {
			}
		}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 41);
		// The error code reaches done as text, which is why the expectations below read -1 and -2.
		// The argument 41 is the same one used wherever these tests refresh account info.
		idleUntil(() -> done.get() != null);
		return done.get();
	}

	@Test
	public void aBadLoginAndAnAccessRestrictionGiveTheirCodes() {
		// A wrong password and an account the server restricts are expected to end in onError,
		// with codes -1 and -2 respectively.
		assertEquals("-1", refresh(my("taro@example.com", "wrong")));
		assertEquals("-2", refresh(my("banned@example.com", "secret")));
	}

	private void recover(My my, int type, boolean hp, boolean kiai, boolean force, BrowserParameter param) {
		done.set(null);
		new RecoveryTask(my, type, hp, kiai, force, param, () -> done.set("finish")).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		idleUntil(() -> done.get() != null);
	}

	@Test
	public void recoveryUsesTheFirstHeldItemOfTheTypesList() throws Exception {
		GameSite.Player p = game.player("taro@example.com");
		BrowserParameter param = new BrowserParameter();
		// The hp list is tried from left to right. The expectations have 1722 fall to 0 while 255
		// keeps its 2, so the 999 entry is passed over and the first usable id in the list is
		// spent.
		param.setHp_item_id("999,1722,255");
		param.setWar_hp_item_id("255");
		recover(loggedIn(), 0, true, true, false, param);
		assertEquals(Integer.valueOf(0), p.items.get("1722"));
		assertEquals(Integer.valueOf(2), p.items.get("255"));
		assertEquals(Integer.valueOf(2), p.items.get("184"));
		assertEquals(Integer.valueOf(0), p.items.get("378"));
		assertEquals(100, p.hp);

		// Type 1 reads war_hp_item_id instead. With HP lowered to 10 again, the single 255 entry
		// is used and drops from 2 to 1.
		p.hp = 10;
		recover(loggedIn(), 1, true, true, false, param);
		assertEquals(Integer.valueOf(1), p.items.get("255"));
	}

	@Test
	public void recoveryHonoursTheSwitchesAndLeavesFullGaugesWithoutMudadukai() throws Exception {
		GameSite.Player p = game.player("taro@example.com");
		p.items.put("378", 5);
		BrowserParameter param = new BrowserParameter();
		// Here mudadukai and stamina recovery are off, and both gauges are full. A run without
		// force is expected to use nothing, leaving 255, 184 and 378 at 2, 3 and 5.
		param.setMudadukai(false);
		param.setRecovery_stamina(false);
		p.hp = p.hpMax;
		p.kiai = p.kiaiMax;
		recover(loggedIn(), 0, true, true, false, param);
		assertEquals(Integer.valueOf(2), p.items.get("255"));
		assertEquals(Integer.valueOf(3), p.items.get("184"));
		assertEquals(Integer.valueOf(5), p.items.get("378"));

		// force makes the run go ahead even with full gauges. Only 378 is expected to drop, from 5
		// to 4.
		recover(loggedIn(), 0, true, true, true, param);
		assertEquals(Integer.valueOf(4), p.items.get("378"));

		// With HP at 1 but the call's hp flag false, 255 stays at 2. With the flag true but
		// recovery_hp off, 255 still stays at 2, so both must be on before an HP item is used.
		p.hp = 1;
		recover(loggedIn(), 0, false, true, true, param);
		assertEquals(Integer.valueOf(2), p.items.get("255"));
		param.setRecovery_hp(false);
		recover(loggedIn(), 0, true, true, true, param);
		assertEquals(Integer.valueOf(2), p.items.get("255"));
	}

	/**
	 * Returns the ids of the equipped entries in the server's list order, which is the order the
	 * assertions compare against.
	 */
	private static List<String> equipped(List<GameSite.Parts> parts) {
		List<String> ids = new ArrayList<>();
		for (GameSite.Parts x : parts) {
			if (x.equipped) ids.add(x.id);
		}
		return ids;
	}

	@Test
	public void bestArmTakesTheBestPartPerSlotInPriorityOrder() throws Exception {
		My my = loggedIn();
		GameSite.Player p = game.player("taro@example.com");
		// weapons: p4 (9,0,1,0), p5 (7,0,3,1); defence ties at 0, speed decides
		assertEquals("finish", run(new BestArmTask(my, 2, 3, 1, 4, callback)));
		// Priorities 2,3,1,4: stat 2 ties at 0 for p4 and p5, and stat 3 gives 1 against 3, so p5
		// takes the weapon slot. p1 and p3 fill the other slots.
		assertEquals(Arrays.asList("p1", "p3", "p5"), equipped(p.parts));
		// With stat 1 ranked first, p4's 9 beats p5's 7, and p4 replaces p5.
		assertEquals("finish", run(new BestArmTask(my, 1, 2, 3, 4, callback)));
		assertEquals(Arrays.asList("p1", "p3", "p4"), equipped(p.parts));
		// hair: a1 (1,0,0,0), a2 (2,0,0,1)
		assertEquals("finish", run(new BestArmAvatarTask(my, 3, 4, 1, 2, callback)));
		// Priorities 3,4,1,2: stat 3 is 0 for both hair parts, and stat 4 gives 0 against 1, so a2
		// takes the slot while a3 stays.
		assertEquals(Arrays.asList("a2", "a3"), equipped(p.avatarParts));
	}

	@Test
	public void presentsUpToADateAndReceivingOnlyTheSelected() throws Exception {
		My my = loggedIn();
		// The cutoff date string admits 2 of the server's 3 presents. Passing all drops the cutoff
		// and loads all 3.
		assertEquals("finish", run(new LoadPresentTask(my, "2026/12/01", callback)));
		assertEquals(2, my.getPresentList().size());
		assertEquals("finish", run(new LoadPresentTask(my, "all", callback)));
		List<PresentItem> items = my.getPresentList();
		assertEquals(3, items.size());

		// group holds the first two items with 2 selected. other holds the third item and is
		// passed to the task as a separate list.
		PresentItemGroup group = new PresentItemGroup();
		group.getItems().addAll(items.subList(0, 2));
		PresentItemGroup other = new PresentItemGroup();
		other.getItems().add(items.get(2));
		group.setNumSelected(2);
		List<String> progress = new ArrayList<>();
		done.set(null);
		new ReceivePresentTask(my, Arrays.asList(group), Arrays.asList(other), 5, new ReceivePresentTask.Callback() {
			@Override
			public void onProgress(String itemName) {
				progress.add(itemName);
			}

			@Override
			public void onFinish() {
				done.set("finish");
			}

			@Override
			public void onError() {
				done.set("error");
			}
		}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		idleUntil(() -> done.get() != null);
		// Only one name is reported, and only the second item ends up marked received. The server
		// keeps 2 of its 3 presents, so exactly one receipt reached it.
		assertEquals(Arrays.asList("焼きそばﾊﾟﾝ"), progress);
		assertArrayEquals(new boolean[] { false, true, false },
				new boolean[] { items.get(0).isReceived(), items.get(1).isReceived(), items.get(2).isReceived() });
		assertEquals(2, game.player("taro@example.com").presents.size());
	}
}
