/*
 * Wraps an existing action bar tab and swaps in the `tab` layout as its custom view, so the tab
 * can show an icon, a label and a small badge. The constructor caches the icon, badge and label
 * views from that layout. The icon and text getters and setters work on those cached views instead
 * of the wrapped tab. Position, tag, listener, selection, custom view and content description
 * calls are passed straight to the wrapped tab. Setters return this so calls can be chained.
 */
package com.belvomex.hubapp.widget;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.ActionBar.TabListener;
import com.belvomex.hubapp.R;

public class BadgeTab extends Tab {
    TextView mText;
    ActionBar.Tab mTab;
    ImageView mIcon;
    TextView mBadgeText;

    /**
     * A null tab skips all setup, which leaves mTab, mIcon, mText and mBadgeText null.
     */
    public BadgeTab(final ActionBar.Tab tab) {
        this.mTab = tab;

        if(mTab != null) {
            mTab.setCustomView(R.layout.tab);

            // Each lookup gives null if the `tab` layout has no view with that id.
            mIcon = (ImageView) mTab.getCustomView().findViewById(R.id.icon);
            mBadgeText = (TextView) mTab.getCustomView().findViewById(R.id.badge);
            mText = (TextView) mTab.getCustomView().findViewById(R.id.text);
        }
    }

    @Override
    public int getPosition() {
        return mTab.getPosition();
    }

    @Override
    public Drawable getIcon() {
        return mIcon.getDrawable();
    }

    @Override
    public CharSequence getText() {
        return mText.getText();
    }

    @Override
    public Tab setIcon(Drawable icon) {
        mIcon.setImageDrawable(icon);
        return this;
    }

    @Override
    public Tab setIcon(int resId) {
        mIcon.setImageResource(resId);
        return this;
    }

    @Override
    public Tab setText(CharSequence text) {
        mText.setText(text);
        return this;
    }

    /**
     * Badge text that is null, empty or exactly "0" hides the badge entirely (GONE, so it takes no
     * space). Any other value, such as "3", makes it visible.
     */
    public Tab setBadgeText(CharSequence text) {
        mBadgeText.setText(text);

        if(!TextUtils.isEmpty(text) && !(text.equals("0"))) {
            mBadgeText.setVisibility(View.VISIBLE);
        } else {
            mBadgeText.setVisibility(View.GONE);
        }

        return this;
    }

    @Override
    public Tab setText(int resId) {
        mText.setText(resId);
        return this;
    }

    @Override
    public Tab setCustomView(View view) {
        mTab.setCustomView(view);

        // Only the badge reference is re-read from the new view, and only when that view holds a
        // TextView with the badge id. Otherwise the previous badge reference is kept; mIcon and
        // mText always keep the references taken in the constructor.
        View badge = mTab.getCustomView().findViewById(R.id.badge);
        if(badge instanceof TextView) {
            mBadgeText = (TextView) badge;
        }

        return this;
    }

    @Override
    public Tab setCustomView(int layoutResId) {
        // No cached view reference is updated here.
        mTab.setCustomView(layoutResId);
        return this;
    }

    @Override
    public View getCustomView() {
        return mTab.getCustomView();
    }

    @Override
    public Tab setTag(Object obj) {
        mTab.setTag(obj);
        return this;
    }

    @Override
    public Object getTag() {
        return mTab.getTag();
    }

    @Override
    public Tab setTabListener(TabListener listener) {
        mTab.setTabListener(listener);
        return this;
    }

    @Override
    public void select() {
        mTab.select();
    }

    @Override
    public Tab setContentDescription(int resId) {
        mTab.setContentDescription(resId);
        return this;
    }

    @Override
    public Tab setContentDescription(CharSequence contentDesc) {
        mTab.setContentDescription(contentDesc);
        return this;
    }

    @Override
    public CharSequence getContentDescription() {
        return mTab.getContentDescription();
    }
}
