/*
 * Base class for the Robolectric tests. Before each test it reloads the game state from the stubs
 * file and starts a StandInServer over that state and a fresh info folder; after each test it
 * stops the server. Subclasses change the public game fields or write info files, drive the app,
 * and use the static helpers to pump the main looper, find views and read dialogs. Tasks run on
 * real background threads, so the helpers poll with idleUntil rather than running the looper once.
 */
package net.brarofen.ttbrowser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.brarofen.lib.tantora.engine.core.Account;
import net.brarofen.lib.tantora.engine.core.AccountManager;
import net.brarofen.stub.GameSite;
import net.brarofen.stub.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowDialog;

/**
 * Shared setup: the stand-in server runs for each test, with the maker's files in a folder of the
 * test's own. The app object is created on first use, with the server already serving.
 */
@LazyApplication(LazyLoad.ON)
public abstract class AppTest {

	/**
	 * TemporaryFolder creates a fresh directory before each test and deletes it afterwards, so
	 * info files never carry over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Created before the server, which is handed this folder as the place its info files are read
	 * from.
	 */
	protected File infoFolder;
	protected StandInServer server;
	/** The game's state, loaded from stubs/game.txt for each test; tests change it as they need. */
	protected GameSite game;

	@Before
	public void startServer() throws Exception {
		infoFolder = tmp.newFolder("info");
		// Reloaded from the file for every test, so changes a test makes to game never reach the
		// next test.
		game = GameSite.load(new File("stubs/game.txt"));
		server = new StandInServer(infoFolder, game);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Writes the text as UTF-8 under fileName, replacing any earlier content. The server reads
	 * from this folder, so the next fetch of that name sees the new text.
	 */
	protected void info(String fileName, String text) throws Exception {
		Files.write(new File(infoFolder, fileName).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** Idles the main looper until done, for at most 15 s. */
	protected static void idleUntil(BooleanSupplier done) {
		// The deadline uses wall-clock time, not looper time, because the background threads run
		// in real time while idle() only runs main-thread messages that are already due.
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// Runs the main-thread callbacks, such as onPostExecute, that background tasks have
			// posted so far.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				// The short sleep gives the worker threads time to progress, so the condition can
				// change between checks.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The bitmap that an ImageView still shows after the next layout passes, or null. */
	protected static Bitmap shownBitmap(View image) {
		// Advancing the looper clock by a second runs delayed posts, so a drawable set after a
		// layout pass is in place before it is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Drawable drawable = ((ImageView) image).getDrawable();
		// Any other drawable type, or no drawable at all, yields null.
		return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
	}

	protected static AlertDialog latestDialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Presses a button of the latest dialog. */
	protected static void press(int which) {
		// Throws if no dialog has been shown yet, or if the latest dialog has no button for which.
		latestDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The first view of the given type under root, depth first. */
	protected static <T extends View> T find(View root, Class<T> type) {
		// The search is pre-order: root itself is tested before its children, and the first match
		// in child order wins. The result is null when nothing under root matches.
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Saves accounts for these players of the game's data file. */
	protected static void accounts(String... emails) {
		// Replaces the whole stored list. Every account gets the same password that the other
		// tests log in with.
		List<Account> list = new ArrayList<>();
		for (String email : emails) {
			Account a = new Account();
			a.setEmail(email);
			a.setPwd("secret");
			list.add(a);
		}
		new AccountManager(RuntimeEnvironment.getApplication()).saveAccountList(list);
	}

	/** Waits for the app to start the given activity (skipping any other, such as a permission request). */
	protected static Intent started(Activity from, Class<?> cls) {
		// A one-element array lets the lambda store what it finds. Intents for other classes are
		// taken off the queue and dropped, so a later call will not see them.
		Intent[] found = { null };
		idleUntil(() -> {
			Intent i;
			// Each poll drains the queued starts until the first match, so any intents after the
			// match stay queued.
			while (found[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null) {
				if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName())) {
					found[0] = i;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	protected static String title(Dialog dialog) {
		// String.valueOf turns a missing title into the text null instead of throwing.
		return String.valueOf(shadowOf((AlertDialog) dialog).getTitle());
	}

	protected static String message(Dialog dialog) {
		// Unlike title, this throws when the dialog has no message.
		return shadowOf((AlertDialog) dialog).getMessage().toString();
	}
}
