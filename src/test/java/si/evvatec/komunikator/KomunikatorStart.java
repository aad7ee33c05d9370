/*
 * Drives the app under Robolectric the way a device would: it registers a contacts content
 * provider, marks a connected Wi-Fi network as active, launches MainActivity with a launcher
 * intent, and then builds the sign-in activity from the intent MainActivity started for a result.
 * After each launch, show() runs pending main-looper work, draws the window into a PNG under
 * target/screens and prints the screen's title. Each screen is therefore captured only after its
 * queued layout has run.
 */
package si.evvatec.komunikator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import stubs.device.ContactsProvider;

/**
 * The start: plays the host's part under Robolectric. It registers the device stand-ins, launches
 * the app as the launcher would, follows MainActivity's request for the sign-in screen, and prints
 * and photographs each screen that opens (target/screens/).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KomunikatorStart {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Contacts queries made by the app during this run are answered by ContactsProvider under
		// the standard contacts authority.
		Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// The private field is set so that anything reading the network's type name sees "WIFI".
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(context, MainActivity.class);
		Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		show(main, "1-main");

		// Robolectric only records the activity that MainActivity starts for a result, so the
		// recorded intent is replayed here to build PreferencesScreen with the same extras.
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		Activity signIn = Robolectric.buildActivity(PreferencesScreen.class, request).setup().get();
		show(signIn, "2-sign-in");
	}

	private static void show(Activity activity, String name) throws Exception {
		// The decor view gets a size only after queued layout work has run; with a width or height
		// of zero, Bitmap.createBitmap throws.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		// This creates target/screens on the first run; an existing directory is fine, and the
		// returned flag is ignored.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		android.app.ActionBar bar = activity.getActionBar();
		// If the action bar uses a custom TextView for its title, that text is printed, because
		// the bar's own title may not be what is shown.
		CharSequence title = bar.getCustomView() instanceof TextView ? ((TextView) bar.getCustomView()).getText() : bar.getTitle();
		System.out.println("Screen " + activity.getClass().getSimpleName() + " opened, title \"" + title + "\": " + file);
	}
}
