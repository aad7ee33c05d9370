/*
 * Application subclass of NgnApplication that only logs its construction under its canonical class
 * name.
 */
package si.evvatec.komunikator;

import android.util.Log;

import org.doubango.ngn.NgnApplication;

public class Komunikator extends NgnApplication {
    private final static String TAG = Komunikator.class.getCanonicalName();

    public Komunikator() {
        super();
        Log.d(TAG, "Komunikator()");
    }
}
