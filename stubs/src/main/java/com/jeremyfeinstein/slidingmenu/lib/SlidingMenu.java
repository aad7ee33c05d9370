/*
 * Replacement for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib), written from
 * MainActivity's calls: a menu view behind the content that toggle() opens beside the content
 * (which keeps the behind offset visible) and closes again. Dragging by touch is not supported.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int LEFT = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    private View mMenu;
    private View mContent;
    private int mMode = LEFT;
    private int mTouchModeAbove = TOUCHMODE_FULLSCREEN;
    private int mBehindOffset;
    private float mFadeDegree;
    private boolean mMenuShowing;

    public SlidingMenu(Context context) {
        super(context);
    }

    public void setMenu(View menu) {
        if (mMenu != null) {
            removeView(mMenu);
        }
        mMenu = menu;
        addView(menu, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        showState();
    }

    public void setContent(View content) {
        if (mContent != null) {
            removeView(mContent);
        }
        mContent = content;
        addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        showState();
    }

    public void setMode(int mode) {
        // The mode is kept but never read here, so the menu always lies on the left, unlike the
        // library, which can also place it on the right.
        mMode = mode;
    }

    public void setTouchModeAbove(int touchMode) {
        mTouchModeAbove = touchMode;
    }

    public int getTouchModeAbove() {
        return mTouchModeAbove;
    }

    public void setBehindOffsetRes(int resId) {
        mBehindOffset = getResources().getDimensionPixelSize(resId);
        showState();
    }

    public void setFadeDegree(float fadeDegree) {
        mFadeDegree = fadeDegree;
    }

    public boolean isMenuShowing() {
        return mMenuShowing;
    }

    /**
     * This stub switches at once, unlike the library, whose toggle() slides the menu with an
     * animation.
     */
    public void toggle() {
        mMenuShowing = !mMenuShowing;
        showState();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        showState();
    }

    /** The open menu takes the width less the offset; the content moves aside by as much. */
    private void showState() {
        if (mMenu != null) {
            ((FrameLayout.LayoutParams) mMenu.getLayoutParams()).rightMargin = mBehindOffset;
            mMenu.setVisibility(mMenuShowing ? View.VISIBLE : View.INVISIBLE);
            mMenu.requestLayout();
        }
        if (mContent != null) {
            mContent.setTranslationX(mMenuShowing ? Math.max(0, getWidth() - mBehindOffset) : 0);
            mContent.setAlpha(mMenuShowing ? 1f - mFadeDegree / 2 : 1f);
        }
    }
}
