// Stand-in for SlidingMenu's SlidingMenu (a side-menu view library, not served by any registry):
// the content sits on top of a left menu and a secondary (right) menu; showing a menu slides the
// content aside to uncover it, showing the content slides it back. No drag gestures.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    /** How much of the content stays in sight beside an open menu, in dp. */
    private static final int BEHIND_OFFSET_DP = 60;

    private final FrameLayout mMenuFrame;
    private final FrameLayout mSecondaryMenuFrame;
    private final FrameLayout mContentFrame;

    public SlidingMenu(Context context) {
        super(context);
        mMenuFrame = new FrameLayout(context);
        mSecondaryMenuFrame = new FrameLayout(context);
        mContentFrame = new FrameLayout(context);
        // the content is added last, so it is drawn above both menus
        addView(mMenuFrame, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT));
        addView(mSecondaryMenuFrame, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT));
        addView(mContentFrame, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        showContent();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int behindWidth = MeasureSpec.getSize(widthMeasureSpec)
                - (int) (BEHIND_OFFSET_DP * getResources().getDisplayMetrics().density);
        mMenuFrame.getLayoutParams().width = behindWidth;
        mSecondaryMenuFrame.getLayoutParams().width = behindWidth;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // the content follows the open menu's width once it is known
        if (isMenuShowing()) {
            mContentFrame.setTranslationX(isSecondaryMenuShowing() ? -behindWidth : behindWidth);
        }
    }

    public void setContent(View view) {
        setFrameChild(mContentFrame, view);
    }

    public View getContent() {
        return mContentFrame.getChildCount() > 0 ? mContentFrame.getChildAt(0) : null;
    }

    public void setMenu(View view) {
        setFrameChild(mMenuFrame, view);
    }

    public void setSecondaryMenu(View view) {
        setFrameChild(mSecondaryMenuFrame, view);
    }

    public void showMenu() {
        show(mMenuFrame, mSecondaryMenuFrame, 1);
    }

    public void showSecondaryMenu() {
        show(mSecondaryMenuFrame, mMenuFrame, -1);
    }

    public void showContent() {
        mMenuFrame.setVisibility(View.GONE);
        mSecondaryMenuFrame.setVisibility(View.GONE);
        mContentFrame.setTranslationX(0);
    }

    public void toggle() {
        if (isMenuShowing()) {
            showContent();
        } else {
            showMenu();
        }
    }

    /** True while either menu is open. */
    public boolean isMenuShowing() {
        return mMenuFrame.getVisibility() == View.VISIBLE
                || mSecondaryMenuFrame.getVisibility() == View.VISIBLE;
    }

    public boolean isSecondaryMenuShowing() {
        return mSecondaryMenuFrame.getVisibility() == View.VISIBLE;
    }

    private void show(FrameLayout menu, FrameLayout other, int direction) {
        other.setVisibility(View.GONE);
        menu.setVisibility(View.VISIBLE);
        mContentFrame.setTranslationX(direction * menu.getLayoutParams().width);
        requestLayout();
    }

    private static void setFrameChild(FrameLayout frame, View view) {
        frame.removeAllViews();
        if (view != null) {
            frame.addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }
}
