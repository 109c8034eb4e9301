/*
 * Starts a WeChat payment from values in the launching Intent and finishes with a result code for
 * the caller. onCreate registers with WeChat, decodes each byte-array extra as UTF-8 into a local
 * map and passes the map to requestPay, which copies the fields into a PayReq and sends it. The
 * reply comes back through onNewIntent and handleIntent to onResp, which sets the result. A
 * missing extra, a failed registration or a rejected send ends the activity as cancelled.
 */
package com.drasavia.homedelivery.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler 
{
	private IWXAPI m_wxapi;

	private static String TAG = "com.drasavia.homedelivery.wxapi.WXPAYEntryActivity20220125";

	/**
	 * Shows a toast and returns false when the API object cannot be created or WeChat is not
	 * installed. Otherwise it returns the result of registering the app id.
	 */
	private boolean registerApp(String strAppId)
	{
        // 微信开发平台申请的appid
        m_wxapi = WXAPIFactory.createWXAPI(this, strAppId, false);
        if(m_wxapi == null){
            Toast.makeText(this, "createWXAPI", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (!m_wxapi.isWXAppInstalled()) {
            Toast.makeText(this,"未安装微信", Toast.LENGTH_SHORT).show();
            return false;
        }

        // 注册APP到微信
        return(m_wxapi.registerApp(strAppId));
	}

	/**
	 * Keys are case-sensitive and must match the camel-case names stored in onCreate, and a
	 * missing key leaves that PayReq field null.
	 */
	private boolean requestPay(Map<String, String> mapInfo)
	{
		PayReq request = new PayReq();
		request.appId = mapInfo.get("appId");
		Log.d("fuck,a,a,a----------------------------", mapInfo.get("partnerId"));
		request.partnerId = mapInfo.get("partnerId");
		request.prepayId = mapInfo.get("prepayId");
		request.packageValue = mapInfo.get("packageValue");
		request.nonceStr = mapInfo.get("nonceStr");
		request.timeStamp = mapInfo.get("timeStamp");
		request.sign = mapInfo.get("sign");

		return(m_wxapi.sendReq(request));
	}

	@Override
	public void onCreate(Bundle savedInstanceState){

		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Map<String, String> mapInfo = new HashMap<String, String>();

		try {

			// Here the key is appId, whereas the share activity uses appid. A missing extra throws
			// and ends up in the catch.
			String strAppId = new String(intent.getByteArrayExtra("appId"), "UTF-8");
			if(registerApp(strAppId) == false){
				setResult(RESULT_CANCELED);
				finish();
				return;
			}
			mapInfo.put("appId", strAppId);
			mapInfo.put("partnerId", new String(intent.getByteArrayExtra("partnerId"),"UTF-8"));
			mapInfo.put("prepayId", new String(intent.getByteArrayExtra("prepayId"),"UTF-8"));
			mapInfo.put("packageValue", new String(intent.getByteArrayExtra("packageValue"),"UTF-8"));
			mapInfo.put("nonceStr", new String(intent.getByteArrayExtra("nonceStr"),"UTF-8"));
			mapInfo.put("timeStamp", new String(intent.getByteArrayExtra("timeStamp"),"UTF-8"));
			mapInfo.put("sign", new String(intent.getByteArrayExtra("sign"),"UTF-8"));
			// When the send succeeds, the activity stays open without a result until WeChat's
			// reply reaches onResp.
			if(requestPay(mapInfo) == false){
				setResult(RESULT_CANCELED);
				finish();	
				return;
			}
		}
		catch (Exception e){
			setResult(RESULT_CANCELED);
			finish();	
		}
	}

	//onNewIntent在onCreate之后执行
    @Override
    protected void onNewIntent(Intent intent)
	{
        super.onNewIntent(intent);

        setIntent(intent);
        m_wxapi.handleIntent(intent, this);
    }

	@Override
	public void onReq(BaseReq req){
	
		Log.d("onReq", "----------------oh,oh,oh----------------");

		switch (req.getType()) {
		case 3:
		default:
			break;
		}
	}

	/**
	 * Only a reply of type 5 sets a result: errCode 0 gives RESULT_OK, -2 cancels without a
	 * message, and any other code shows errStr and then cancels. Replies of other types leave the
	 * activity open.
	 */
	@Override
	public void onResp(BaseResp resp){

		Log.d(TAG, "----------------------------------------fuck,fuck,fuck," + resp.errStr);

		if(resp.getType() == 5){
		
			Log.d(TAG, "onPayFinish,errCode=" + resp.errCode);

			switch(resp.errCode){
			case 0:
				setResult(RESULT_OK);
				finish();
				break;
			case -2:
				setResult(RESULT_CANCELED);
				finish();
				break;
			default:
				Toast.makeText(this, resp.errStr, Toast.LENGTH_SHORT).show();
				setResult(RESULT_CANCELED);	
				finish();
				break;
			}
		}
	}
}
