/*
 * Receives results from the WeChat SDK. onCreate builds an IWXAPI with the app key from resources
 * and hands it the launching intent, and the SDK then calls back onReq or onResp on this activity.
 * Every path ends in finish(), so the activity lives only long enough to handle one intent. Before
 * finishing, onResp maps the response's error code to a string resource and shows it in a long
 * toast.
 */
package com.weldenia.kangzhanguan.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.weldenia.kangzhanguan.R;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    
    private IWXAPI api;
 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, getString(R.string.weixin_key), true);
        api.handleIntent(getIntent(), this);
        Log.e("TAG", "执行到这里>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
    }
 
    @Override
    public void onReq(BaseReq req) {
        Log.e("tag","WXEntryActivity BaseReq = "+req.toString());
        finish();
    }
 
    @Override
    public void onResp(BaseResp resp) {
        Log.e("resq", "" + resp);
        
        int result = 0;
        
        // Only the three listed codes get their own message; any other errCode falls to
        // errcode_unknown.
        switch (resp.errCode) {
        case BaseResp.ErrCode.ERR_OK:
            result = R.string.errcode_success;
            
            break;
        case BaseResp.ErrCode.ERR_USER_CANCEL:
            result = R.string.errcode_cancel;
            break;
        case BaseResp.ErrCode.ERR_AUTH_DENIED:
            result = R.string.errcode_deny;
            break;
        default:
            result = R.string.errcode_unknown;
            break;
        }
        
        // result holds a string resource id, so this uses the resource overload of makeText.
        Toast.makeText(this, result, Toast.LENGTH_LONG).show();
        finish();
    }
    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("TAG", ">>>>>>>>>>>>>>>>>>执行到这里");
        finish();
    }
}
