/*
 * Shows a dropdown panel naming one exhibition chapter, placed from a view at an offset that
 * depends on which half of the screen the location falls in. Callers set the text click and
 * dismiss listeners, then call showWindow. showWindow inflates the panel, positions it, fills the
 * text through SetTextString and wires the callbacks. dismissWindow closes the window that
 * showWindow last created.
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
import android.widget.TextView;

import com.weldenia.kangzhanguan.R;

import netlib.util.PhoneUtil;

@SuppressLint("ViewConstructor")
public class LineNavigationTextPopupWindow extends PopupWindow {

	private PopupWindow popupWindow;
	private TextClickListener clickListener;
	private DimissionListener listener;
    private TextView text;
	public void showWindow(Context context,int Chapter,View v,int location,int size,View layout){

		popupWindow = new PopupWindow(v,LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT,true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		
		View layout2 = LayoutInflater.from(context).inflate(R.layout.line_navigation_text_popupwindow, null);
		text = (TextView) layout2.findViewById(R.id.text);
		
		popupWindow.setContentView(layout2);
		
		// The screen width is halved with integer division, so on a 1080-pixel screen the split is
		// 540 and location 540 takes the second branch; the two conditions cover every value, so
		// exactly one branch runs.
		if(location<PhoneUtil.getDisplayWidth(context)/2){
		// Left half: with density 3 and location 400, x is 400 minus 105, giving 295; y is size
		// minus 255 in both branches.
		popupWindow.showAsDropDown(layout, (int)(location-35*PhoneUtil.getDisplayDensity(context)), (int)(size-PhoneUtil.getDisplayDensity(context)*85F));
			
		}else if(location>=PhoneUtil.getDisplayWidth(context)/2){
		// Right half: location is first reduced by half the screen width, so with width 1080,
		// density 3 and location 700, x is 700 minus 540 minus 150, giving 10.
		popupWindow.showAsDropDown(layout, (int)(location-PhoneUtil.getDisplayWidth(context)/2-50*PhoneUtil.getDisplayDensity(context)), (int)(size-PhoneUtil.getDisplayDensity(context)*85F));
			
		}
		
		SetTextString(Chapter);
		
		text.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// setTextClickListener must be called before the text is tapped.
				clickListener.onClick();
			}
		});
		
        popupWindow.setOnDismissListener(new OnDismissListener() {
			
			@Override
			public void onDismiss() {

				// SetDimissionListener must be called before any close, dismissWindow() included.
				listener.Dimiss();
			}
		});
	
       }
	
	public void SetDimissionListener(DimissionListener listener){
		
		this.listener = listener;
	}
	
	/**
	 * Chapters 1 to 9 each map to one fixed text, and any other value leaves the text as inflated.
	 * The method needs text, so it works only after showWindow has assigned it.
	 */
	protected void SetTextString(int Chapter){
		
		switch (Chapter) {
		case 1:
			text.setText("第一部分: 民族危急  救亡兴起");
			break;
		case 2:
			text.setText("第二部分：国共合作  共赴国难");
			break;
		case 3:
			text.setText("第三部分：抗战灯塔  中流砥柱");
			break;
		case 4:
			text.setText("第四部分：日军暴行  惨绝人寰");
			break;
		case 5:
			text.setText("第五部分：浴血疆场  民族壮歌");
			break;
		case 6:
			text.setText("第六部分：得道多助  国际支援");
			break;
		case 7:
			text.setText("第七部分：历史胜利  巨大贡献");
			break;
		case 8:
			text.setText("第八部分：以史为鉴  面向未来");
			break;
        case 9:
        	text.setText("序厅");
		    break;
		default:
			break;
		}
		
	}
	public  void dismissWindow(){
		 Log.e("TAG","执行到这里！！！！！");
     	popupWindow.dismiss(); 
     }
	
	public void setTextClickListener(TextClickListener clickListener){
		
		this.clickListener = clickListener;
	}
	
	public interface TextClickListener{
		
		void onClick();
	}
	public interface DimissionListener{
	    	
	    	void Dimiss();
	    }
	
	
	
}
