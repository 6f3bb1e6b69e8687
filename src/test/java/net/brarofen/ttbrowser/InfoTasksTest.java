/*
 * Checks the tasks that fetch the kill, update, version and flags info files from the
 * StandInServer and pass the text to a callback. Each test writes a file with info, runs the task
 * on the thread pool, and waits until the callback fills result. result must be cleared between
 * runs within one test.
 */
package net.brarofen.ttbrowser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import java.util.concurrent.atomic.AtomicReference;

import net.brarofen.lib.tantora.engine.core.Net;
import net.brarofen.ttbrowser.tasks.CheckForControlFlagTask;
import net.brarofen.ttbrowser.tasks.CheckForKillTask;
import net.brarofen.ttbrowser.tasks.CheckForUpdateTask;
import net.brarofen.ttbrowser.tasks.LoadTantoraVersionStringTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InfoTasksTest extends AppTest {

	private final AtomicReference<Object> result = new AtomicReference<>();

	/**
	 * Does not clear result, so callers reset it first. A task whose callback never sets a
	 * non-null value makes this time out.
	 */
	private Object await(AsyncTask<Void, ?, ?> task) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		idleUntil(() -> result.get() != null);
		return result.get();
	}

	@Test
	public void killMessageStopsTheApp() throws Exception {
		// A line holding 1 and a message is expected to reach the callback as true together with
		// that message.
		info("kill.txt", "1|このアプリは終了しました\n");
		assertEquals("true このアプリは終了しました",
				await(new CheckForKillTask(new Net(), (killing, message) -> result.set(killing + " " + message))));
	}

	@Test
	public void updateLineAndVersionStringArriveAsWritten() throws Exception {
		info("update.txt", "99|新しい版があります\n");
		assertEquals("99|新しい版があります", await(new CheckForUpdateTask(new Net(), result::set)));
		result.set(null);
		info("version.txt", "tantora-android [9.9.9]\n");
		assertEquals("tantora-android [9.9.9]", await(new LoadTantoraVersionStringTask(new Net(), result::set)));
	}

	@Test
	public void controlFlagsAreSplit() throws Exception {
		// The line is split on | into its six fields, which arrive in order and as strings.
		info("flags.txt", "1|R|0|5|2|1\n");
		assertArrayEquals(new String[] { "1", "R", "0", "5", "2", "1" },
				(String[]) await(new CheckForControlFlagTask(RuntimeEnvironment.getApplication(), new Net(), result::set)));
	}

	@Test
	public void aFailedFetchLeavesEveryCallerWorking() throws Exception {
		// no files: every fetch answers 404
		assertEquals("false null", await(new CheckForKillTask(new Net(), (killing, message) -> result.set(killing + " " + message))));
		// With no files written, kill reports false with a null message.
		AtomicReference<Boolean> called = new AtomicReference<>(false);
		// Update is expected to call back even when the fetch fails, passing null, which
		// String.valueOf turns into the text null.
		result.set(null);
		new CheckForUpdateTask(new Net(), text -> { called.set(true); result.set(String.valueOf(text)); })
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		idleUntil(() -> result.get() != null);
		assertEquals("null", result.get());
		// This line has five fields, one of them not a number. result stays null, so the wait is
		// on the task's status rather than on result.
		info("flags.txt", "0|R|1|x|1\n");
		CheckForControlFlagTask flags = new CheckForControlFlagTask(RuntimeEnvironment.getApplication(), new Net(), f -> result.set(f));
		result.set(null);
		flags.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		idleUntil(() -> flags.getStatus() == AsyncTask.Status.FINISHED);
		assertNull(result.get());
		assertTrue(called.get());
	}
}
