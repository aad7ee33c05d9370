/*
 * Tests the message history list and a single conversation on rows inserted with entry(), then
 * reads the stored com_result values back through results() to see what opening and deleting did.
 * The first test checks that rows are grouped per number and that unread text is bold. It also
 * checks that deleting one conversation removes only its SMS rows, that opening a thread changes
 * "incoming-fresh" to "incoming", and that the menu can clear everything. The second test covers
 * bubble colours, the character counter in the title, sending, and deleting a single bubble.
 */
package si.evvatec.komunikator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.Typeface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import si.evvatec.komunikator.db.DbAdapter;

public class MessagesTest extends AppTestSupport {

	/**
	 * Joins the com_result of every SMS row for the number with spaces, in cursor order, and
	 * returns "" when the number has none.
	 */
	private String results(String number) {
		DbAdapter db = new DbAdapter(context).open();
		Cursor rows = db.fetchSmsEntries(number);
		StringBuilder results = new StringBuilder();
		while (rows.moveToNext()) {
			results.append(rows.getString(rows.getColumnIndex("com_result"))).append(' ');
		}
		db.close();
		return results.toString().trim();
	}

	@Test
	public void conversationsOpenDeleteAndNew() {
		entry("041555666", "Ana Kovač", "sms", "incoming-fresh", "Unread");
		entry("041555666", "Ana Kovač", "sms", "incoming-fresh", "More");
		entry("014721234", "Janez Novak", "sms", "outgoing", "Read");
		entry("014721234", "Janez Novak", "call", "outgoing", "");
		MainActivity main = signedInMain();
		SmsHistoryScreen screen = (SmsHistoryScreen) openFromMenu(main, 3);

		ListView list = screen.getListView();
		// Four entries give two rows: messages are grouped by number, and the call entry adds no
		// row of its own.
		assertEquals(2, list.getAdapter().getCount());
		TextView ana = (TextView) row(list, position(list, R.id.screen_tab_messages_item_textView_remote, "Ana Kovač")).findViewById(R.id.screen_tab_messages_item_textView_content);
		TextView janez = (TextView) row(list, position(list, R.id.screen_tab_messages_item_textView_remote, "Janez Novak")).findViewById(R.id.screen_tab_messages_item_textView_content);
		assertEquals("Unread", ana.getText().toString());
		assertEquals(Typeface.BOLD, ana.getTypeface().getStyle());
		// A conversation with only outgoing messages is drawn in normal style; getTypeface() may
		// return null when no typeface was set.
		assertTrue(janez.getTypeface() == null || janez.getTypeface().getStyle() == Typeface.NORMAL);

		// Context item 1 deletes the whole conversation. Only its SMS rows go: the call entry for
		// the same number survives, as the fetchCallEntries count shows.
		screen.onContextItemSelected(contextItem(list, position(list, R.id.screen_tab_messages_item_textView_remote, "Janez Novak"), 1));
		assertEquals(1, screen.getListAdapter().getCount());
		assertEquals("", results("014721234"));
		DbAdapter db = new DbAdapter(context).open();
		assertEquals(1, db.fetchCallEntries().getCount());
		db.close();

		// After the delete only one row is left, so position 0 is the remaining conversation.
		list = screen.getListView();
		list.performItemClick(row(list, 0), 0, list.getAdapter().getItemId(0));
		idle();
		SmsThreadScreen thread = (SmsThreadScreen) main.getSupportFragmentManager().findFragmentByTag("sms_thread_screen");
		assertEquals(2, thread.getListAdapter().getCount());
		// Opening the thread rewrites both fresh rows to "incoming", which marks them as read.
		assertEquals("incoming incoming", results("041555666"));
		// Send stays disabled while the compose field is empty.
		assertFalse(thread.getView().findViewById(R.id.screen_chat_button_send).isEnabled());

		main.onBackPressed();
		idle();
		screen = (SmsHistoryScreen) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		// delete_messages_history empties the whole list, not only the selected conversation.
		shadowOf(main).clickMenuItem(R.id.delete_messages_history);
		assertEquals(0, screen.getListAdapter().getCount());
	}

	@Test
	public void threadShowsBubblesCountsSendsAndDeletes() {
		// The contact and the running service let the thread resolve the name and actually send.
		addContact("Ana Kovač", null, "041 555 666", "2");
		startService();
		entry("041555666", "Ana Kovač", "sms", "incoming-fresh", "Živjo");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		SmsHistoryScreen messages = (SmsHistoryScreen) openFromMenu(main, 3);
		ListView list = messages.getListView();
		list.performItemClick(row(list, 0), 0, list.getAdapter().getItemId(0));
		idle();
		SmsThreadScreen thread = (SmsThreadScreen) main.getSupportFragmentManager().findFragmentByTag("sms_thread_screen");
		View bubble = row(thread.getListView(), 0);
		assertEquals("Živjo", text(bubble, R.id.chat_bubble));
		// Received bubbles use bubble_yellow and sent ones use bubble_green, as checked further
		// down.
		assertEquals(R.drawable.bubble_yellow, shadowOf(bubble.findViewById(R.id.chat_bubble).getBackground()).getCreatedFromResId());
		assertTrue(text(bubble, R.id.screen_chat_item_textView_date).startsWith("Received Today "));

		TextView title = (TextView) thread.getView().findViewById(R.id.screen_chat_title);
		EditText compose = (EditText) thread.getView().findViewById(R.id.screen_chat_editText_compose);
		// The title shows the characters left and the number of parts: an empty field gives 160
		// left in 1 part.
		assertEquals("Ana Kovač (160/1)", title.getText().toString());
		// With 161 characters the text needs two parts of 153 each, so 2 × 153 − 161 = 145 are
		// left, which gives "(145/2)".
		compose.setText(new String(new char[161]).replace('\0', 'a'));
		assertEquals("Ana Kovač (145/2)", title.getText().toString());

		compose.setText("Zdravo");
		thread.getView().findViewById(R.id.screen_chat_button_send).performClick();
		idle();
		assertEquals(context.getString(R.string.messagesent), ShadowToast.getTextOfLatestToast());
		// The fragment is looked up again by tag after sending rather than reusing the earlier
		// reference.
		thread = (SmsThreadScreen) main.getSupportFragmentManager().findFragmentByTag("sms_thread_screen");
		assertEquals(2, thread.getListAdapter().getCount());
		bubble = row(thread.getListView(), 1);
		assertEquals("Zdravo", text(bubble, R.id.chat_bubble));
		assertEquals(R.drawable.bubble_green, shadowOf(bubble.findViewById(R.id.chat_bubble).getBackground()).getCreatedFromResId());

		// Deleting bubble 0 (the received one) leaves only the sent row, whose result is
		// "outgoing".
		thread.onContextItemSelected(contextItem(thread.getListView(), 0, 1));
		assertEquals("outgoing", results("041555666"));
	}
}
