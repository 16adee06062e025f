/*
 * Shows a small tappable panel dropped down from a given view, offset by density-scaled amounts.
 * It reports taps on the panel through PopupWindowListener and its closing through
 * DimissionListener. Callers set both listeners, then call showWindow; dismissWindow closes the
 * window that showWindow last created.
 */
package com.weldenia.kangzhanguan.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.weldenia.kangzhanguan.R;

import netlib.util.PhoneUtil;

@SuppressLint("ViewConstructor")
public class LineNavigationPopupWindow extends PopupWindow {

	private PopupWindow popupWindow;
	private DimissionListener listener;
	private PopupWindowListener windowListener;
	private View rlayout;
	
	public void showWindow(Context context,int Chapter,View v,int location,int size,View layout){

		// The last argument makes the window focusable, so it takes key input while open; v only
		// seeds the constructor until setContentView swaps in the inflated layout.
		popupWindow = new PopupWindow(v,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		
		View layout2 = LayoutInflater.from(context).inflate(R.layout.line_navigations_popupwindow, null);
		rlayout = layout2.findViewById(R.id.layout);
		
		popupWindow.setContentView(layout2);	
		// Offsets are in pixels: location minus 15dp and size minus 40dp. With density 2, location
		// 300 and size 100, the panel drops from layout at x 270, y 20; the casts truncate
		// fractional results.
		popupWindow.showAsDropDown(layout, (int)(location-15*PhoneUtil.getDisplayDensity(context)), (int)(size-40*PhoneUtil.getDisplayDensity(context)));
			
		rlayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
		
			// setClickListener must be called before the panel is tapped.
			windowListener.ClickEvent();
				
			}
		});
		
        // SetDimissionListener must be called before the window closes; dismissWindow() and outside taps
        // both reach here.
        popupWindow.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss() {

				listener.Dimiss();
			}
		});
	
       }
    
    public void SetDimissionListener(DimissionListener listener){
    	
    	this.listener = listener;
    }
    
    
    public interface DimissionListener{
    	
    	void Dimiss();
    }
    
    public  void dismissWindow(){
    	 Log.e("TAG","执行到这里！！！！！");
     	popupWindow.dismiss(); 
}

    public void setClickListener(PopupWindowListener listener){
    	
    	this.windowListener = listener;
    }
    public interface PopupWindowListener{
    	void ClickEvent();
    }
}
