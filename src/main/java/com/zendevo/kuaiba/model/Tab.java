/*
 * Immutable pairing of a fragment class with two ints for the title and icon, exposed through
 * getters.
 */
package com.zendevo.kuaiba.model;

public class Tab {

    private int mTitle;
    private int mIcon;
    private Class mFragment;

    /**
     * @param title    Tab的名称
     * @param icon     Tab的Icon
     * @param fragment Tab的Fragment
     */
    public Tab(Class fragment, int title, int icon) {

        // The parameter order (fragment, title, icon) differs from the field order; since title
        // and icon are both int, swapping them at a call site still compiles.
        mFragment = fragment;
        mIcon = icon;
        mTitle = title;
    }

    public Class getFragment() {
        return mFragment;
    }

    public int getTitle() {
        return mTitle;
    }

    public int getIcon() {
        return mIcon;
    }
}
