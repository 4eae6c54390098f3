package com.weldalor.livingviajando.Helpers.viewpagerindicator;

/**
 * Adapter that supplies an icon for each page.
 */
public interface IconPagerAdapter {
    /**
     * Get icon representing the page at {@code position} in the adapter.
     */
    public int getIconResId(int position);

    // From PagerAdapter
    public int getCount();
}
