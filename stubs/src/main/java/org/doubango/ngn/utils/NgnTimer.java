/* Stand-in for the doubango NGN engine (org.doubango.ngn): a Timer that schedules each task once. */
package org.doubango.ngn.utils;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class NgnTimer extends Timer {
    private final Set<TimerTask> mScheduled = Collections.newSetFromMap(new IdentityHashMap<TimerTask, Boolean>());

    public NgnTimer() {
        super(true);
    }

    @Override
    public void schedule(TimerTask task, long delay, long period) {
        // A task that is scheduled again is ignored here, where java.util.Timer throws
        // IllegalStateException.
        if (mScheduled.add(task)) {
            super.schedule(task, delay, period);
        }
    }
}
