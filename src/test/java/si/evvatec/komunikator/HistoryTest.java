/*
 * Tests the call history screen with entries written straight to the database. Only call entries
 * are listed, each with the icon for its result and a Today date. Search, deleting one row, the
 * number dialog's call and message actions, and deleting everything are driven as a user would
 * drive them.
 */
package si.evvatec.komunikator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class HistoryTest extends AppTestSupport {

	@Test
	public void listSearchDeleteAndCallBack() throws Exception {
		entry("041555666", "Ana Kovač", "call", "missed", "");
		entry("014721234", "Janez Novak", "call", "outgoing", "");
		entry("031222333", "Bor Kranjc", "call", "incoming", "");
		// An SMS entry that the call history leaves out, so four entries give three rows.
		entry("031222333", "Bor Kranjc", "sms", "incoming", "Živjo");
		MainActivity main = signedInMain();
		HistoryScreen screen = (HistoryScreen) openFromMenu(main, 2);
		assertEquals("Call history", main.getActionBar().getTitle().toString());

		ListView list = screen.getListView();
		assertEquals(3, list.getAdapter().getCount());
		Map<String, Integer> icons = new HashMap<String, Integer>();
		icons.put("Ana Kovač", R.drawable.sym_call_missed);
		icons.put("Janez Novak", R.drawable.sym_call_outgoing);
		icons.put("Bor Kranjc", R.drawable.sym_call_incoming);
		for (int i = 0; i < 3; i++) {
			View row = row(list, i);
			int icon = shadowOf(((ImageView) row.findViewById(R.id.screen_tab_history_item_av_imageView_type)).getDrawable()).getCreatedFromResId();
			assertEquals((int) icons.get(text(row, R.id.screen_tab_history_item_av_textView_remote)), icon);
			// The entries were just written, so every date reads "Today HH:mm".
			assertTrue(text(row, R.id.screen_tab_history_item_av_textView_date).matches("Today \\d\\d:\\d\\d"));
		}

		((SearchView) shadowOf(main).getOptionsMenu().findItem(R.id.searchhistory).getActionView()).setQuery("ov", false);
		// "ov" matches Ana Kovač and Janez Novak, so two rows remain.
		waitFor(() -> screen.getListAdapter().getCount() == 2);

		// Context item 1 on Janez Novak's row removes his entry; the list then has 2 rows, none of
		// them his.
		screen.onContextItemSelected(contextItem(list, position(list, R.id.screen_tab_history_item_av_textView_remote, "Janez Novak"), 1));
		assertEquals(2, screen.getListAdapter().getCount());
		assertEquals(-1, position(screen.getListView(), R.id.screen_tab_history_item_av_textView_remote, "Janez Novak"));

		list = screen.getListView();
		int ana = position(list, R.id.screen_tab_history_item_av_textView_remote, "Ana Kovač");
		// Clicking Ana's row opens the number dialog, titled with her number.
		list.performItemClick(row(list, ana), ana, list.getAdapter().getItemId(ana));
		idle();
		DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("HistoryDialog");
		assertEquals("041555666", ((TextView) dialog.getView().findViewById(R.id.dialog_title)).getText().toString());
		dialog.getView().findViewById(R.id.action_call).performClick();
		// The call action starts an activity whose callType extra is 2.
		assertEquals(2, shadowOf(main).getNextStartedActivity().getIntExtra("callType", 0));

		// delete_history empties the list at once, without running the looper.
		shadowOf(main).clickMenuItem(R.id.delete_history);
		assertEquals(0, screen.getListAdapter().getCount());
	}

	@Test
	public void messageFromHistoryOpensTheThread() {
		entry("041555666", "Ana Kovač", "call", "missed", "");
		signIn(USER, PASSWORD);
		ActivityController<MainActivity> window = Robolectric.buildActivity(MainActivity.class).setup();
		HistoryScreen screen = (HistoryScreen) openFromMenu(window.get(), 2);
		ListView list = screen.getListView();
		list.performItemClick(row(list, 0), 0, list.getAdapter().getItemId(0));
		idle();
		// The system recreates the window (a configuration change): the dialog comes back with its number.
		window.recreate();
		MainActivity main = window.get();
		DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("HistoryDialog");
		// After recreation the restored dialog's message action opens the thread for its number
		// and the title switches to Messages.
		dialog.getView().findViewById(R.id.action_sms).performClick();
		idle();
		SmsThreadScreen thread = (SmsThreadScreen) main.getSupportFragmentManager().findFragmentByTag("sms_thread_screen");
		assertTrue(thread.isVisible());
		assertTrue(((TextView) thread.getView().findViewById(R.id.screen_chat_title)).getText().toString().startsWith("041555666 "));
		assertEquals("Messages", main.getActionBar().getTitle().toString());
	}
}
