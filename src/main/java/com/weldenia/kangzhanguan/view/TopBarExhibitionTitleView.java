/*
 * A custom title bar that inflates its own layout into itself, shows a back button and an optional
 * title, and forwards back taps to a BackClickListener. All three constructors run the same
 * initView, so the bar behaves the same whether it is built in code or from XML.
 */
package com.weldenia.kangzhanguan.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldenia.kangzhanguan.R;
import com.weldenia.kangzhanguan.util.TouchUtil;

public class TopBarExhibitionTitleView extends LinearLayout {
	private ImageView back;
	private TextView title;
	private BackClickListener listener;
	
	public TopBarExhibitionTitleView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}
	
	public TopBarExhibitionTitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	public TopBarExhibitionTitleView(Context context) {
	super(context);
	initView(context);	
	}
	
	private void initView(Context context) {
	// Attaching the layout to this view makes the inflated children its own, so the findViewById
	// calls below find them.
	LayoutInflater.from(context).inflate(R.layout.top_bar_exhibition_title_view,this, true);
	back = (ImageView) findViewById(R.id.back_but);
	TouchUtil.createTouchDelegate(back, 60);
	title = (TextView) findViewById(R.id.title);
	back.setOnClickListener(new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// setBackClickListener must be called before the back button is tapped.
			listener.Click();
		}
	});
	
	
	 }
	public void setTitleText(String title){
		// Makes the title visible on every call, whatever visibility the layout set.
		this.title.setVisibility(View.VISIBLE);
		this.title.setText(title);
		
	}
	public void setBackClickListener(BackClickListener listener){
		
		this.listener = listener;
	}
	public interface BackClickListener{
		
		void Click();
	}
}
