/*
 * Shows a full-width audio control panel at the bottom of a given view and relays its rewind,
 * forward, play and close events to one AudioControlerListener. The caller registers the listener,
 * then calls ShowPopupWindow, which inflates the panel into a separate PopupWindow held in
 * popupWindow and wires the buttons. PlayBut() and dismissWindow() then act on that latest window.
 * The listener and the play button reference are the only state kept between calls.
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
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.weldenia.kangzhanguan.R;

@SuppressLint("ViewConstructor")
public class AudioPlayPopupWindow extends PopupWindow {
	
	/**
	 * Replaced on every ShowPopupWindow call, so dismissWindow closes only the most recently shown
	 * window.
	 */
	private PopupWindow popupWindow;
	private AudioControlerListener listener;
	/**
	 * Null until the first ShowPopupWindow call; after that it points at the play button of the
	 * latest panel.
	 */
	private View PlayBut;
	
	/**
	 * Each call builds a fresh inner window and shows it at the bottom of layout. Call
	 * setAudioControlerListener first: the button handlers and the dismiss handler all call the listener.
	 */
	public void ShowPopupWindow(Context context, View rightBut,View layout){
		
		RelativeLayout layout2 = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.audio_play_popuwindow, null);
		popupWindow = new PopupWindow(rightBut, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setContentView(layout2);
		popupWindow.setAnimationStyle(R.style.popupWindowAnimation);
		// Shown at the bottom of layout's window with no offset; rightBut only seeds the
		// constructor, because setContentView has already swapped in the inflated panel.
		popupWindow.showAtLocation(layout, Gravity.BOTTOM, 0, 0);
		
		PlayBut =layout2.findViewById(R.id.play_but);
		
		layout2.findViewById(R.id.audio_rewind).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				listener.audioRewindListener();
			}
		});
		layout2.findViewById(R.id.audio_forward).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			   listener.audioForwardListener();
			}
		});
	     PlayBut.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				 // Passes the clicked view, which is the same object PlayBut() returns for this
				 // panel.
				 listener.audioPlayButListener(v);
			}
		});
		
	     // This runs on every close, including dismissWindow() and outside taps.
	     popupWindow.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss() {
				
				listener.popupWindowDimiss();
				
			}
		});
	}
	
	/**
	 * 获得按钮对象
	 */
	public View PlayBut(){
		
		return PlayBut;
	}
	
	//销毁弹出框  
    public void dismissWindow(){  
        // Valid only after ShowPopupWindow has assigned popupWindow; before that the field is
        // null.
        popupWindow.dismiss();  
    }
    
    public interface AudioControlerListener{
    	
    	void audioRewindListener();
    	void audioForwardListener();
    	void audioPlayButListener(View view);
    	void dismissWindow();
    	void popupWindowDimiss();
    }
    
    public void setAudioControlerListener(AudioControlerListener listener){
    	
    	this.listener = listener;
    }

}
