/*
 * Checks the name lookup of ThreadedITISRequest against the operator web server that
 * AppTestSupport starts once for the class. lookUp() starts a request with a callback that sets a
 * flag, waits until the flag is set, and only then reads getResults().
 */
package si.evvatec.komunikator.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.BeforeClass;
import org.junit.Test;

import si.evvatec.komunikator.AppTestSupport;

public class ThreadedITISRequestTest extends AppTestSupport {

	@BeforeClass
	public static void startDirectory() throws Exception {
		startOperatorWebServer();
	}

	private static String lookUp(String number) throws Exception {
		final ThreadedITISRequest request = new ThreadedITISRequest(number);
		final AtomicBoolean done = new AtomicBoolean();
		request.start(new Runnable() {
			public void run() {
				done.set(true);
			}
		});
		waitFor(done::get);
		return request.getResults();
	}

	@Test
	public void findsTheCapitalisedNameOfTheOnlyMatch() throws Exception {
		assertEquals("Janez Novak", lookUp("01 472 1234"));
		assertEquals("Ana Kovač Horvat", lookUp("+386 41 555 666"));
	}

	@Test
	public void moreThanOneMatchIsNoName() throws Exception {
		// A number the server matches more than once gives null rather than one of the names.
		assertNull(lookUp("015551234"));
	}
}
