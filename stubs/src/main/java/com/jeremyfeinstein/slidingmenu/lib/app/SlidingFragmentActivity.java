/*
 * Replacement for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib), written from
 * MainActivity's calls: a support FragmentActivity whose content and behind (menu) views are held
 * by one SlidingMenu.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {
    private SlidingMenu mSlidingMenu;
    private boolean mSlidingActionBarEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mSlidingMenu = new SlidingMenu(this);
        super.onCreate(savedInstanceState);
    }

    /** Hands a <fragment> tag to the support FragmentActivity, which creates support fragments. */
    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        if ("fragment".equals(name)) {
            return onCreateView(name, context, attrs);
        }
        return super.onCreateView(parent, name, context, attrs);
    }

    public void setBehindContentView(int layoutResId) {
        mSlidingMenu.setMenu(getLayoutInflater().inflate(layoutResId, null));
    }

    @Override
    public void setContentView(int layoutResId) {
        setContentView(getLayoutInflater().inflate(layoutResId, null));
    }

    @Override
    public void setContentView(View view) {
        mSlidingMenu.setContent(view);
        if (mSlidingMenu.getParent() == null) {
            super.setContentView(mSlidingMenu);
        }
    }

    public SlidingMenu getSlidingMenu() {
        return mSlidingMenu;
    }

    public void setSlidingActionBarEnabled(boolean enabled) {
        // This flag is kept but never read here; in the library it decides whether the action bar
        // slides with the content.
        mSlidingActionBarEnabled = enabled;
    }

    public void toggle() {
        mSlidingMenu.toggle();
    }
}
