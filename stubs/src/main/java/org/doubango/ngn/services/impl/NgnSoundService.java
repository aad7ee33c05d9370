/*
 * Stand-in for the doubango NGN engine (org.doubango.ngn): stands for the phone's speaker and only
 * keeps which tone is on.
 */
package org.doubango.ngn.services.impl;

public class NgnSoundService {
    public static final String RING_TONE = "ring";
    public static final String RING_BACK_TONE = "ringback";

    private String mTone;

    public String getTone() {
        return mTone;
    }

    public void startRingTone() {
        mTone = RING_TONE;
    }

    public void stopRingTone() {
        if (RING_TONE.equals(mTone)) {
            mTone = null;
        }
    }

    public void startRingBackTone() {
        mTone = RING_BACK_TONE;
    }

    public void stopRingBackTone() {
        if (RING_BACK_TONE.equals(mTone)) {
            mTone = null;
        }
    }
}
