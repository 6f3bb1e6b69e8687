/*
 * Robolectric tests for AccountListActivity2. They use AppTest helpers to seed accounts, change
 * fake player data through game, and wait with idleUntil for rows that fill in the background.
 */
package net.brarofen.ttbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountListActivity2Test extends AppTest {

	@Test
	public void opensRegistrationWhenThereIsNoAccount() {
		// With no accounts seeded, setup alone must start AccountRegisterActivity.
		AccountListActivity2 activity = Robolectric.buildActivity(AccountListActivity2.class).setup().get();
		assertNotNull(started(activity, AccountRegisterActivity.class));
	}

	@Test
	public void listsLoadsRefreshesAndOpensAnAccount() {
		accounts("taro@example.com", "hanako@example.com");
		AccountListActivity2 activity = Robolectric.buildActivity(AccountListActivity2.class).setup().visible().get();
		ListView list = activity.getListView();
		// Waits for both rows and for the second row's level, because the rows fill from
		// background loading; LV.30 comes from the test's game data.
		idleUntil(() -> list.getChildCount() == 2
				&& "LV.30".equals(((TextView) list.getChildAt(1).findViewById(R.id.level)).getText().toString()));
		assertEquals("タロウ", ((TextView) list.getChildAt(0).findViewById(R.id.nickname)).getText().toString());

		// Changing the fake player's level and pressing refresh must redraw the first row as
		// LV.13, showing that refresh reloads from the game.
		game.player("taro@example.com").level = 13;
		activity.findViewById(R.id.btn_refresh).performClick();
		idleUntil(() -> "LV.13".equals(((TextView) list.getChildAt(0).findViewById(R.id.level)).getText().toString()));

		shadowOf(list).performItemClick(1);
		started(activity, MainActivity.class);
		// The list items are My objects: tapping one starts MainActivity and leaves that same
		// instance as the application's shared My.
		assertSame(list.getItemAtPosition(1), ((Shared) activity.getApplication()).getMy());
	}
}
