/*
 * Registers every player from the data file as an account, shows an account list screen, and dumps
 * its visible text and the text of any open dialogs to stdout. The server is constructed before
 * the first getApplication() call, which with lazy loading is where the app object is made, and
 * the finally block always stops it. The accounts are saved before the activity is built, so the
 * screen starts with them stored.
 */
package net.brarofen.ttbrowser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.brarofen.lib.tantora.engine.core.Account;
import net.brarofen.lib.tantora.engine.core.AccountManager;
import net.brarofen.stub.GameSite;
import net.brarofen.stub.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (not a test: surefire's default run leaves it out, and it asserts nothing). Runs the
 * app in Robolectric with the stand-in server of stubs/ (stubs/info, stubs/game.txt), with the
 * players of stubs/game.txt registered as accounts, launches AccountListActivity (or
 * AccountListActivity2 with -Dscreen=2) and prints what the screen shows, dialogs included. The
 * app object is created on first use, once the stand-in is serving.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class Start {

	@Test
	public void run() throws Exception {
		GameSite game = GameSite.load(new File("stubs/game.txt"));
		StandInServer server = new StandInServer(new File("stubs/info"), game);
		try {
			List<Account> accounts = new ArrayList<Account>();
			// Each account carries only the player's email and password.
			for (GameSite.Player p : game.players) {
				Account a = new Account();
				a.setEmail(p.email);
				a.setPwd(p.password);
				accounts.add(a);
			}
			new AccountManager(RuntimeEnvironment.getApplication()).saveAccountList(accounts);
			// Only the exact value "2" picks the second screen; a missing or other value gives
			// AccountListActivity.
			Class<? extends Activity> screen = "2".equals(System.getProperty("screen")) ? AccountListActivity2.class : AccountListActivity.class;
			Activity activity = Robolectric.buildActivity(screen).setup().visible().get();
			// 300 rounds of idling with a 10 ms sleep give about three seconds of wall time. Work
			// on other threads can post back to the main looper during this time, and the next
			// idle then runs it.
			for (int i = 0; i < 300; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			System.out.println("=== " + screen.getSimpleName());
			print(activity.getWindow().getDecorView(), "");
			// This list also keeps dialogs that were shown and later dismissed, hence the
			// isShowing check.
			for (Dialog dialog : ShadowDialog.getShownDialogs()) {
				if (dialog.isShowing()) {
					System.out.println("=== dialog");
					print(dialog.getWindow().getDecorView(), "");
				}
			}
		} finally {
			server.stop();
		}
	}

	/**
	 * Prints each non-empty TextView, subclasses included, indented two spaces per level below the
	 * root. A view that is not VISIBLE is skipped along with its whole subtree. For example, a
	 * TextView two levels down prints as four spaces and then "TextView: " and its text.
	 */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
