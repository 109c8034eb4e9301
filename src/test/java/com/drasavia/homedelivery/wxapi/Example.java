/*
 * Helpers that EntryActivitiesTest shares, plus a runnable case for one round trip from system
 * properties. launch acts as the host app and pumps the main looper until the activity has started
 * WeChat or finished; the caller then takes the request with WeChat.request(), builds an answer
 * with WeChat.answer, hands it back through deliver and reads the outcome with result. run follows
 * that order and picks the answer by the request's target component.
 */
package com.drasavia.homedelivery.wxapi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.tencent.mm.WeChat;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

// The start: does the host app's part. It launches -Dactivity with every -Dextra.NAME=value, lets the
// WeChat stand-in answer (a share: 0, sent; a payment: -2, unpaid) and prints what WeChat got and the result.
@RunWith(RobolectricTestRunner.class)
public class Example {

	// starts the activity as the app does, every extra a UTF-8 byte[], and waits until it has sent its request or ended
	static ActivityController<? extends Activity> launch(Class<? extends Activity> activity, Map<String, String> extras) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), activity);
		// Each value goes in as a byte[], not a String, so the activity must decode UTF-8 itself.
		extras.forEach((name, value) -> intent.putExtra(name, value.getBytes(StandardCharsets.UTF_8)));
		// setup() runs the lifecycle through resume and visible, so anything the activity starts
		// synchronously there is already recorded before the loop.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(activity, intent).setup();
		// At most 1000 rounds of a 10 ms sleep, about ten seconds, idling the main looper each
		// time so work posted back from other threads runs; peekNextStartedActivity leaves the
		// intent for WeChat.request() to take, and on timeout the controller is returned anyway
		// for the caller's assertions to fail.
		for (int i = 0; i < 1000 && !controller.get().isFinishing()
				&& shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return controller;
	}

	// hands WeChat's answer on as Android does: to the activity that the manifest declares, through onNewIntent
	static void deliver(ActivityController<? extends Activity> controller, Intent answer) {
		// resolveActivity looks the answer's component up in the manifest: if nothing declares it,
		// reading activityInfo throws, and if another activity does, the names differ.
		assertEquals(controller.get().getClass().getName(),
				RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(answer, 0).activityInfo.name);
		controller.newIntent(answer);
	}

	static int result(ActivityController<? extends Activity> controller) {
		// Stays RESULT_CANCELED unless the activity calls setResult, so an explicit cancel and no
		// setResult look the same here.
		return shadowOf(controller.get()).getResultCode();
	}

	@Test
	public void run() throws Exception {
		WeChat.install();
		Map<String, String> extras = new TreeMap<>();
		// substring(6) strips the "extra." prefix, so -Dextra.url=x becomes extra url; the TreeMap
		// only fixes the order extras are put in.
		System.getProperties().stringPropertyNames().stream().filter(name -> name.startsWith("extra."))
				.forEach(name -> extras.put(name.substring(6), System.getProperty(name)));
		ActivityController<? extends Activity> controller = launch(
				Class.forName(Example.class.getPackage().getName() + "." + System.getProperty("activity")).asSubclass(Activity.class), extras);
		Intent request = WeChat.request();
		if (request == null) {
			System.out.println("Nothing was sent to WeChat.");
		} else if (WeChat.PAY_ENTRY.equals(request.getComponent().getClassName())) {
			PayReq pay = new PayReq();
			pay.fromBundle(request.getExtras());
			System.out.printf("WeChat Pay got: appId=%s partnerId=%s prepayId=%s packageValue=%s nonceStr=%s timeStamp=%s sign=%s%n"
					+ "WeChat Pay answers -2 (unpaid).%n",
					pay.appId, pay.partnerId, pay.prepayId, pay.packageValue, pay.nonceStr, pay.timeStamp, pay.sign);
			deliver(controller, WeChat.answer(request, -2, null));
		} else {
			SendMessageToWX.Req share = new SendMessageToWX.Req(request.getExtras());
			WXMiniProgramObject card = (WXMiniProgramObject) share.message.mediaObject;
			byte[] thumb = share.message.thumbData;
			Bitmap image = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
			System.out.printf("WeChat got: userName=%s path=%s webpageUrl=%s title=%s description=%s transaction=%s "
					+ "thumbnail=%d bytes, %dx%d%nWeChat answers 0 (sent).%n", card.userName, card.path, card.webpageUrl,
					share.message.title, share.message.description, share.transaction, thumb.length, image.getWidth(), image.getHeight());
			deliver(controller, WeChat.answer(request, 0, null));
		}
		// The toast is printed as null if the activity showed none.
		System.out.println("Toast: " + ShadowToast.getTextOfLatestToast() + "\nResult code: " + result(controller));
	}
}
