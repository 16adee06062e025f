package com.weldenia.kangzhanguan.view;

import android.support.v4.view.ViewPager;

/**
 * An indicator is also the page-change listener of its ViewPager. It passes those events on to the
 * listener given to setOnPageChangeListener.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener{  
    /** 
     * Bind the indicator to a ViewPager. 
     */  
    void setViewPager(ViewPager view);  
  
    /** 
     * Bind the indicator to a ViewPager. 
     */  
    void setViewPager(ViewPager view, int initialPosition);  
  
    /** 
     * Set the current page of both the ViewPager and indicator. 
     */  
    void setCurrentItem(int item);  
  
    /** 
     * Set a page change listener which will receive forwarded events. 
     */  
    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);  
  
    /** 
     * Notify the indicator that the fragment list has changed. 
     */  
    void notifyDataSetChanged();  
}
