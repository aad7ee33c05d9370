/*
 * Tests the consumption screen against the portal server, which is started once for the whole
 * class. open signs in, builds MainActivity, picks menu position 4 and waits until the total is
 * filled in. The tests check the totals, a label and progress bar for each quota, the progress
 * dialog closing when the user leaves early, and what a rejected sign-in shows.
 */
package si.evvatec.komunikator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import si.evvatec.komunikator.util.TextProgressBar;

public class ConsumptionTest extends AppTestSupport {

	@BeforeClass
	public static void startPortal() throws Exception {
		startOperatorWebServer();
	}

	private View open(String user, String password) throws Exception {
		signIn(user, password);
		MainActivity main = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
		View screen = openFromMenu(main, 4).getView();
		// The total stays empty until the server's answer is shown, so any text marks the load as
		// done.
		waitFor(() -> text(screen, R.id.consumptionVal).length() > 0);
		return screen;
	}

	@Test
	public void totalsAndOneLabelledBarAQuota() throws Exception {
		View screen = open(USER, PASSWORD);
		assertEquals("15.5 \u20ac", text(screen, R.id.consumptionVal));
		assertEquals("12.50 \u20ac", text(screen, R.id.gsmVal));
		assertEquals("3.00 \u20ac", text(screen, R.id.monetaVal));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.consumption_quotas).getVisibility());

		LinearLayout layout = (LinearLayout) screen.findViewById(R.id.consumption_layout);
		List<String> quotas = new ArrayList<String>();
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (layout.getChildAt(i) instanceof TextProgressBar) {
				TextProgressBar bar = (TextProgressBar) layout.getChildAt(i);
				// Each bar's label is the view just before it in the layout; a quota reads as
				// "label bar-text progress/max".
				quotas.add(((TextView) layout.getChildAt(i - 1)).getText() + " " + bar.getText() + " " + bar.getProgress() + "/" + bar.getMax());
			}
		}
		assertEquals(List.of("Minutes (min) 120 / 300 120/300", "SMS (SMS) 15 / 100 15/100", "Data (MB) 256 / 1024 256/1024"), quotas);
	}

	@Test
	public void leavingBeforeTheAnswerClosesTheProgressDialog() throws Exception {
		MainActivity main = signedInMain();
		openFromMenu(main, 4);
		// The dialog shown while the request runs; opening the phone screen (position 0) before
		// the answer comes must dismiss it.
		Dialog progress = ShadowDialog.getLatestDialog();
		openFromMenu(main, 0);
		waitFor(() -> !progress.isShowing());
	}

	@Test
	public void wrongCredentialsShowQuestionMarkAndError() throws Exception {
		View screen = open(USER, "napacno");
		// A rejected sign-in shows "?" as the total and a toast with the error string, hides the
		// quota section and leaves the GSM value starting with a space.
		assertEquals("? \u20ac", text(screen, R.id.consumptionVal));
		assertEquals(context.getString(R.string.error), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, screen.findViewById(R.id.consumption_quotas).getVisibility());
		assertTrue(text(screen, R.id.gsmVal).startsWith(" "));
	}
}
