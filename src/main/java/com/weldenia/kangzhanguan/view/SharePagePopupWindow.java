/*
 * Shows a full-width share panel at the bottom of a given view and forwards taps on its three
 * share icons to a ShareListener. The cancel button and the gone view both close the panel
 * directly. Share taps leave the panel open, so closing it after a share is up to the caller
 * through dismissWindow. Each ShowPopupWinddow call creates a new inner window and rebinds every
 * view field to it.
 */
package com.weldenia.kangzhanguan.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.weldenia.kangzhanguan.R;

@SuppressLint("ViewConstructor")
public class SharePagePopupWindow extends PopupWindow {
	
	private PopupWindow popupWindow;
	private ShareListener listener;
	private ImageView sina;
	private ImageView tencent;
	private ImageView weixin;
	private Button  cancle;
	/**
	 * The view with id gone is a second close target alongside cancle.
	 */
	private View gone;
	
	/**
	 * The view argument only seeds the constructor; setContentView replaces it with the inflated
	 * layout before showing. setShareListener must be called before any share icon is
	 * tapped.
	 */
	public void ShowPopupWinddow(Context context,View view,View layout){
	
		RelativeLayout layout2 = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.share_popuwindow, null);
		
		popupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		
		popupWindow.setContentView(layout2);
		popupWindow.setAnimationStyle(R.style.sharePopupWindowAnimation);
		popupWindow.showAtLocation(layout, Gravity.BOTTOM, 0, 0);
		
		// The views are looked up after showing; this still works because layout2 was inflated
		// above and findViewById searches it directly.
		sina = (ImageView) layout2.findViewById(R.id.sina);
		tencent = (ImageView) layout2.findViewById(R.id.tencent);
		weixin = (ImageView) layout2.findViewById(R.id.weixin);
		cancle = (Button) layout2.findViewById(R.id.cancle);
		gone = layout2.findViewById(R.id.gone);
		
		sina.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				listener.onClickSina();
			}
		});
		
		tencent.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				listener.onClickTencent();
			}
		});
		
		weixin.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				listener.onClickWeixin();
			}
		});
				
		cancle.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				popupWindow.dismiss();
			}
		});
		gone.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				popupWindow.dismiss();
			}
		});
	}
		
	public void dismissWindow(){
		
		// Closes the window from the latest ShowPopupWinddow call; popupWindow is null before the
		// first one.
		popupWindow.dismiss();
	}
	
	public void setShareListener(ShareListener listener){
		
		this.listener = listener;
	}

/**
 * There is no close callback here, so the panel closes without notifying the listener.
 */
public interface ShareListener{
		
		void onClickSina();
		void onClickTencent();
		void onClickWeixin();
	}
	
}
