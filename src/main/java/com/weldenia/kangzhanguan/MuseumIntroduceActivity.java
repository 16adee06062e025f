/*
 * Switches between a text introduction and a video introduction, shown as fragments in one
 * container, with two buttons styled as a selected/unselected pair. setFragment tracks the current
 * fragment and its tag ("0" for text, "1" for video). The first call replaces the container's
 * contents. Later switches hide the current fragment and either show the one already added under
 * the new tag or add a new one, so each introduction is created once and keeps its state. The
 * background changes with the chosen type.
 */
package com.weldenia.kangzhanguan;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;

import com.weldenia.kangzhanguan.fragment.BaseFragment;
import com.weldenia.kangzhanguan.fragment.TextIntroduceFragment;
import com.weldenia.kangzhanguan.fragment.VideoIntroduceFragment;
import com.weldenia.kangzhanguan.view.TopBarTitleBackView;

public class MuseumIntroduceActivity extends BaseActivity {
  private TopBarTitleBackView topBar;
  private Button vedio, text;
  /**
   * Empty until the first setFragment call, so at the start it matches no type tag.
   */
  private String currentTag = "";
  private BaseFragment currentFragment;
  private View layout;

  @Override
  protected void initData() {

  }

  @Override
  protected void initView() {

    setContentView(R.layout.museum_introduce_activity);
    topBar = (TopBarTitleBackView)findViewById(R.id.titleView);
    topBar.SetTitle(getString(R.string.museum_introduce));
    vedio = (Button)findViewById(R.id.vedio_introduce);
    text = (Button)findViewById(R.id.text_introduce);
    layout = findViewById(R.id.layout);
    // The text tab starts selected and unclickable, matching the setFragment(0) call in
    // initWidgetActions.
    text.setClickable(false);
    text.setTextColor(this.getResources().getColor(R.color.but_select_text_color));
    vedio.setTextColor(this.getResources().getColor(R.color.but_normal_text_color));
    text.setBackgroundResource(R.drawable.advice_left_but_select_img);
    vedio.setBackgroundResource(R.drawable.advice_right_but_normal_img);
    layout.setBackgroundResource(R.drawable.exhibitions_bg);

  }

  @Override
  protected void initWidgetActions() {
    vedio.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Selecting video makes video unclickable and text clickable again, so only the unselected
        // tab reacts to clicks.
        setFragment(1);
        text.setClickable(true);
        vedio.setClickable(false);
        text.setBackgroundResource(R.drawable.advice_left_but_normal_img);
        vedio.setBackgroundResource(R.drawable.advice_right_but_select_img);
        vedio.setTextColor(MuseumIntroduceActivity.this.getResources().getColor(R.color.but_select_text_color));
        text.setTextColor(MuseumIntroduceActivity.this.getResources().getColor(R.color.but_normal_text_color));
      }
    });
    text.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        setFragment(0);
        // The fragment switch always runs; the button restyling runs only while isPressed reports
        // true.
        if (text.isPressed()) {
          text.setClickable(false);
          vedio.setClickable(true);
          text.setBackgroundResource(R.drawable.advice_left_but_select_img);
          vedio.setBackgroundResource(R.drawable.advice_right_but_normal_img);
          text.setTextColor(MuseumIntroduceActivity.this.getResources().getColor(R.color.but_select_text_color));
          vedio.setTextColor(MuseumIntroduceActivity.this.getResources().getColor(R.color.but_normal_text_color));
        }
      }
    });
    setFragment(0);
  }

  private void setFragment(int type) {
    setLayoutBackground(type);
    FragmentManager manager = getSupportFragmentManager();
    FragmentTransaction ft = manager.beginTransaction();
    // Switch branch: a fragment is current and a different type is requested.
    if (currentFragment != null && !currentTag.equals("" + type)) {
      if (manager.findFragmentByTag("" + type) != null) {
        BaseFragment subViewFragment = (BaseFragment)manager.findFragmentByTag("" + type);
        // commitAllowingStateLoss lets the switch commit even after the activity's state has been
        // saved, at the cost of possibly losing that state.
        ft.hide(currentFragment).show(subViewFragment).commitAllowingStateLoss();
        currentFragment = subViewFragment;
        currentTag = "" + type;
      }
      else {
        BaseFragment subViewFragment = findFragmentByType(type);
        ft.hide(currentFragment).add(R.id.mainfragment, subViewFragment, "" + type).commitAllowingStateLoss();
        currentFragment = subViewFragment;
        currentTag = "" + type;
      }
    }
    else {
      // Reached on the first call or when the requested type is already current; for types other
      // than 0 and 1 findFragmentByType returns null and no fragment changes.
      BaseFragment subViewFragment = findFragmentByType(type);
      if (subViewFragment != null) {
        ft.replace(R.id.mainfragment, subViewFragment, "" + type);
        ft.commit();
        currentFragment = subViewFragment;
        currentTag = "" + type;
      }
    }
  }

  /**
   * Returns a new fragment for 0 (text) or 1 (video), and null for any other type.
   */
  private BaseFragment findFragmentByType(int type) {
    BaseFragment baseFragment = null;
    switch (type) {
    case 0:
      baseFragment = new TextIntroduceFragment();
      break;
    case 1:
      baseFragment = new VideoIntroduceFragment();
      break;
    default:
      break;
    }
    return baseFragment;
  }

  /**
   * Types other than 0 and 1 leave the background unchanged.
   */
  protected void setLayoutBackground(int type) {
    switch (type) {
    case 0:
      layout.setBackgroundResource(R.drawable.exhibitions_bg);
      break;
    case 1:
      layout.setBackgroundResource(R.drawable.home_bg);
      break;
    }
  }
}
