/*
 * Builds the "more" menu screen: a list read from a bundled JSON resource, a favourites link in
 * the top bar and the app's version text. readRawJson fills the list and its adapter. Each row
 * click hands that row's map to OnItemClick, which picks a target activity from the row's id and
 * copies the needed text fields into the intent.
 */
package com.weldenia.kangzhanguan;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.weldenia.kangzhanguan.adapter.MoreListButAdapter;
import com.weldenia.kangzhanguan.view.TopBarTitleBackView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MoreActivity extends BaseActivity {
  private TopBarTitleBackView topBar;
  private ListView listView;
  private List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
  private MoreListButAdapter adapter;
  private TextView version;
  private String versionID;

  @Override
  protected void initData() {
    
  }

  @Override
  protected void initView() {
    
    setContentView(R.layout.more_activity);
    topBar = (TopBarTitleBackView)findViewById(R.id.titleView);
    topBar.SetTitle(getString(R.string.more));
    topBar.setRightText(R.string.favourite);
    topBar.setBackground(R.drawable.more_top_bar_bg);
    listView = (ListView)findViewById(R.id.listView);
    version = (TextView)findViewById(R.id.version_text);
    // If the package lookup fails, the exception is only printed and versionID stays null.
    try {
      versionID = getVersionName();
    } catch (Exception e) {
      e.printStackTrace();
    }
    version.setText(getString(R.string.version_text) + versionID);
  }

  @Override
  protected void initWidgetActions() {
    
    readRawJson();
    topBar.setRightTextClickListener(new TopBarTitleBackView.TitleBackRightTextListener() {

      @Override
      public void RightTextClickEvent() {
        Intent intent = new Intent(MoreActivity.this, MyFavouritesListActivity.class);
        startActivity(intent);
      }
    });
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position,
          long id) {
        // The row's data comes from the ViewHolder stored as the view's tag, not from the clicked
        // position.
        MoreListButAdapter.ViewHolder holder = (MoreListButAdapter.ViewHolder) view.getTag();
        OnItemClick(holder.map);
      }
    });
  }
  
  /**
   * Expects the raw JSON to be an object whose "data" entry is a list of row objects; Gson yields
   * generic maps and lists, which are cast to the row list type.
   */
  @SuppressWarnings("unchecked")
  protected void readRawJson() {
    String result = resourceUtil.readTextFileFromRawResourceId(MoreActivity.this, R.raw.more_list);
    Gson gson = new Gson();
    Map<String, Object> map = gson.fromJson(result, new TypeToken<Map<String, Object>>() {
    }.getType());
    list = (List<Map<String, Object>>) map.get("data");
    adapter = new MoreListButAdapter(MoreActivity.this, list);
    listView.setAdapter(adapter);
  }
  
  /**
   * The row's "id" is read as text and parsed as an int. Ids 1 and 3 also pass the row's "info",
   * id 4 passes "first", "second" and "third", and ids 2, 5 and 6 carry no extras, so those keys
   * must be present for their ids.
   */
  public void OnItemClick(Map<String, Object> map) {
    String id = map.get("id").toString();
    int index = Integer.parseInt(id);
    Intent intent = new Intent();
    switch (index) {
    case 1:
      intent.setClass(this, TicketInfoActivity.class);
      intent.putExtra("info", map.get("info").toString());
      break;
    case 2:
      intent.setClass(this, TrafficRouteActivity.class);
      break;
    case 3:
      intent.setClass(this, VisitorIntroduceActivity.class);
      intent.putExtra("info", map.get("info").toString());
      break;
    case 4:
        intent.setClass(this, ExplainServiceActivity.class);
        intent.putExtra("first", map.get("first").toString());
        intent.putExtra("second", map.get("second").toString());
        intent.putExtra("third", map.get("third").toString());
      break;
    case 5:
      intent.setClass(this, FeedBckActivity.class);
      break;
    case 6:
      intent.setClass(this, SetingActivity.class);
      break;
    default:
      break;
    }
    startActivity(intent);
  }
  
/**
 * Reads the versionName of this app's own package; getPackageInfo throws if the package name is
 * not found, and initView catches that.
 */
private String getVersionName() throws Exception {
    
    PackageManager packageManager = getPackageManager();
    
    PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),
            0);
    
    String version = packInfo.versionName;
    
    return version;
  }
}
