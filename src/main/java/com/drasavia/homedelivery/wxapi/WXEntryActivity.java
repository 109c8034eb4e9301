/*
 * Shares a WeChat mini program card built from values in the launching Intent, then finishes with
 * a result code the caller can read. onCreate registers with WeChat and copies the byte-array
 * extras into m_mapInfo as UTF-8 strings. It then starts m_imageThread, which builds a JPEG
 * thumbnail and hands it through m_handler back to the main thread, where requestShare sends the
 * request. WeChat's reply arrives later in onNewIntent, which routes it to onResp through
 * handleIntent. Any failure along the way sets RESULT_CANCELED and finishes.
 */
package com.drasavia.homedelivery.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler 
{
	private IWXAPI m_wxapi;

	// 读取本地文件或网络图片，缩放为128x128的JPEG缩略图
	public byte[] imageToBytes(){
	
		ByteArrayOutputStream baos=new ByteArrayOutputStream();

		String strImg = m_mapInfo.get("image");

		try {
			Bitmap bmp;

			// The value is lowercased first, so anything starting with http in any case is fetched
			// over the network, and every other value is read as a local file path.
			if(strImg.toLowerCase().indexOf("http") == 0){
				try(InputStream in=new URL(strImg).openStream()){
					bmp=BitmapFactory.decodeStream(in);
				}
			}
			else{
				bmp=BitmapFactory.decodeFile(strImg);
			}

			// The image is stretched to exactly 128x128 whatever its shape, so an 800x400 picture
			// loses its aspect ratio. The source bitmap is recycled at once because only the
			// scaled copy is used.
			Bitmap cp_bmp = Bitmap.createScaledBitmap(bmp, 128, 128, true);
			bmp.recycle();

			cp_bmp.compress(Bitmap.CompressFormat.JPEG,100,baos);
			cp_bmp.recycle();

			byte[] bitmapByte=baos.toByteArray();
			baos.close();
			return bitmapByte;
		} 
		catch (Exception e){
			e.printStackTrace();
			return null;
		}
	}

	private static String TAG = "com.drasavia.homedelivery.wxapi.WXPAYEntryActivity20220125";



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
	 * Filled in onCreate before m_imageThread starts, so the worker thread sees every value.
	 * imageToBytes and requestShare read it by key.
	 */
	Map<String, String> m_mapInfo = new HashMap<String, String>();

	/**
	 * Title and description both come from the comment value, and the guid value becomes the
	 * transaction. Returns what sendReq returned, with a toast when it is false.
	 */
	private boolean requestShare(byte[] bitmapByte)
	{
		final SendMessageToWX.Req req = new SendMessageToWX.Req();

		// 用WXMiniProgramObject对象初始化一个WXMediaMessage对象
		WXMediaMessage msg = new WXMediaMessage();
		WXMiniProgramObject miniProgramObj = new WXMiniProgramObject();
		miniProgramObj.miniprogramType = 0;// 打开正式版
		miniProgramObj.isSecretMessage = false;
		miniProgramObj.disableforward = 1;
		
		miniProgramObj.userName = m_mapInfo.get("orgid");// 小程序原始id
		miniProgramObj.withShareTicket = true;
		miniProgramObj.path = m_mapInfo.get("path");// 小程序页面路径；
		miniProgramObj.webpageUrl = m_mapInfo.get("url");// 兼容低版本的网页链接
		msg.mediaObject = miniProgramObj;
		miniProgramObj.isUpdatableMessage = true;

		msg.title = m_mapInfo.get("comment");// 小程序消息title
		msg.description = m_mapInfo.get("comment");// 小程序消息desc
        msg.thumbData = bitmapByte;// 小程序消息封面图片

		req.message = msg;
		req.transaction = m_mapInfo.get("guid");

		boolean bSend = m_wxapi.sendReq(req);

		if(bSend == false){
			Toast.makeText(this, "发送微信请求失败", Toast.LENGTH_SHORT).show();
		}
		return(bSend);
	}

	/**
	 * Created on the thread that constructs the activity, so requestShare runs there and not on
	 * the worker thread. A failed send ends the activity as cancelled, while a successful one
	 * leaves it open for WeChat's reply.
	 */
	private Handler m_handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {  

			byte[] bitmapByte = (byte[])msg.obj;

			if(requestShare(bitmapByte) == false){
				setResult(RESULT_CANCELED);
				finish();	
			}
        }  
    };

	/**
	 * This Thread object can be started only once. It posts whatever imageToBytes returns, null
	 * included.
	 */
	private Thread m_imageThread = new Thread(){
		@Override
        public void run() {

			Message msg = new Message();
			msg.obj = imageToBytes();
			m_handler.sendMessage(msg);  
        }  
    };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		try {

			// A missing extra makes new String throw, and the catch below turns that into
			// RESULT_CANCELED. The app id is decoded here for registration and again below to be
			// stored.
			if(registerApp(new String(intent.getByteArrayExtra("appid"), "UTF-8")) == false){
				setResult(RESULT_CANCELED);
				finish();
				return;
			}

			m_mapInfo.put("appid", new String(intent.getByteArrayExtra("appid"), "UTF-8"));
			m_mapInfo.put("orgid", new String(intent.getByteArrayExtra("orgid"), "UTF-8"));

			m_mapInfo.put("url", new String(intent.getByteArrayExtra("url"), "UTF-8"));
			m_mapInfo.put("path", new String(intent.getByteArrayExtra("path"), "UTF-8"));
			m_mapInfo.put("image", new String(intent.getByteArrayExtra("image"), "UTF-8"));

			m_mapInfo.put("guid", new String(intent.getByteArrayExtra("guid"), "UTF-8"));
			m_mapInfo.put("scene", new String(intent.getByteArrayExtra("scene"), "UTF-8"));

			m_mapInfo.put("comment", new String(intent.getByteArrayExtra("comment"), "UTF-8"));

			// Started only after every value is in m_mapInfo, because the worker reads the image
			// value and the share reads the rest.
			m_imageThread.start();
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
	 * A reply of type 2 is handled by errCode: 0 gives RESULT_OK, -2 cancels without a message,
	 * and any other code shows errStr and then cancels.
	 */
	@Override
	public void onResp(BaseResp resp){

		Log.d(TAG, "----------------------------------------," + resp.errStr);

		if(resp.getType() == 2){
		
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
		else{
			// A reply of any other type also finishes with RESULT_OK.
			setResult(RESULT_OK);	
			finish();
		}
	}
}
