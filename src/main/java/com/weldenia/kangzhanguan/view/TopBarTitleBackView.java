/*
 * A configurable title bar for an activity screen. Its back button finishes the hosting Activity,
 * and optional right image and right text buttons forward taps to their own listeners. Each
 * constructor runs initView, which inflates the layout into this view and wires all three buttons.
 * The setter methods then reveal and style the parts a screen needs, such as the title, divider
 * lines and background.
 */
package com.weldenia.kangzhanguan.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldenia.kangzhanguan.R;
import com.weldenia.kangzhanguan.util.TouchUtil;

@SuppressLint("NewApi")
public class TopBarTitleBackView extends LinearLayout {
	
	private View layout;
	private ImageView back;
	private ImageView right;
	private View line;
	private View moreLine;
	private TextView title;
	private TitleBackRightListener listener;
	private TextView righttext;
	private TitleBackRightTextListener rightTextListener;
	
	private Activity mContext;
	public TopBarTitleBackView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}
	
	public TopBarTitleBackView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	public TopBarTitleBackView(Context context) {
		super(context);
		initView(context);
	}
	
	private void initView(Context context) {
		// The context must be an Activity; any other context makes construction throw
		// ClassCastException, and back taps call finish on it.
		mContext=(Activity) context;
		LayoutInflater.from(context).inflate(R.layout.top_bar_title_back_view, this,true);
		back = (ImageView) findViewById(R.id.back_but);
		right = (ImageView) findViewById(R.id.right_but);
		
		title = (TextView) findViewById(R.id.title);
		line = findViewById(R.id.line);
		moreLine = findViewById(R.id.more_line);
		layout = findViewById(R.id.layout);
		righttext = (TextView) findViewById(R.id.right);
		
		TouchUtil.createTouchDelegate(back, 60);
		
		back.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			
				mContext.finish();
			}
		});
		right.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// setRightListener must be called before the right image is tapped.
				listener.RightClickEvent();
			}
		});
		righttext.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// setRightTextClickListener must be called before the right text is tapped.
				rightTextListener.RightTextClickEvent();
				
			}
		});
	 }
	
	public void setRightTextClickListener(TitleBackRightTextListener rightTextListener){

		this.rightTextListener = rightTextListener;
	}
	
    /**
     * Takes a string resource id, not a literal string, and reveals the text button.
     */
    public void setRightText(int text){
    	
    	righttext.setText(text);
    	righttext.setVisibility(View.VISIBLE);
    }
	
    /**
     * The argument is a resource id passed to setBackgroundResource, so it may name a color or a
     * drawable; the line is then shown.
     */
    public void SetMoreLineVisibility(int color){
    	
    	moreLine.setBackgroundResource(color);
    	moreLine.setVisibility(View.VISIBLE);
    }
    
	public void SetLineVisibility(int color){
		
		line.setBackgroundResource(color);
		line.setVisibility(View.VISIBLE);
	}
	
	public void SetTitle(String text){
		
		title.setVisibility(View.VISIBLE);
		title.setText(text);
	}
	
	public void setRightImage(int image){
		
		right.setVisibility(View.VISIBLE);
		right.setImageResource(image);
	}
	
	/**
	 * Styles the inner layout rather than this view; the int parameter makes this an overload of
	 * View.setBackground, not an override.
	 */
	public void setBackground(int color){
		
		layout.setBackgroundResource(color);
	}
	public void setRightListener(TitleBackRightListener listener){
		
		this.listener = listener;
	}

	public interface TitleBackRightListener{
		
		void RightClickEvent();
	}
	
	public interface TitleBackRightTextListener{
		
		void RightTextClickEvent();
	}
}
