/*
 * Robolectric tests that drive the two entry activities: each test registers the WeChat package,
 * launches WXEntryActivity (a mini-program card share) or WXPayEntryActivity (a payment) with
 * byte-array extras through Example.launch, and then takes the intent the OpenSDK started with
 * WeChat.request(). Share requests are decoded into SendMessageToWX.Req and payments into PayReq
 * to check what the activity built from its extras. An answer built by WeChat.answer is then
 * delivered through Example.deliver and the activity's result code is checked. Refusal cases
 * expect a given toast or none, RESULT_CANCELED, and no request at all.
 */
package com.drasavia.homedelivery.wxapi;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.WeChat;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EntryActivitiesTest {
	// a 300x200 PNG, from the test resources
	private static final String IMAGE = EntryActivitiesTest.class.getResource("/card.png").getPath();

	/**
	 * A valid share, copied into a HashMap so a case can put or remove one extra; a bare Map.of
	 * would throw on either.
	 */
	private static Map<String, String> card() {
		return new HashMap<>(Map.of("appid", "wx1", "orgid", "gh_1", "url", "https://example.com/", "path", "pages/a",
				"image", IMAGE, "guid", "g-1", "scene", "0", "comment", "Hi"));
	}

	/**
	 * Also serves as the expected value in the pay request check, so every field here must arrive
	 * unchanged in the PayReq.
	 */
	private static Map<String, String> payment() {
		return new HashMap<>(Map.of("appId", "wx1", "partnerId", "1900000109", "prepayId", "wx2016", "packageValue", "Sign=WXPay",
				"nonceStr", "n0nce", "timeStamp", "1700000000", "sign", "C380BEC2"));
	}

	private static ActivityController<? extends Activity> start(Class<? extends Activity> activity, Map<String, String> extras) throws Exception {
		// Registers the WeChat package before launching; the not-installed cases call
		// Example.launch directly and skip this.
		WeChat.install();
		return Example.launch(activity, extras);
	}

	// the share that WeChat got; its thumbnail must be a 128x128 JPEG
	private static SendMessageToWX.Req shared(Intent request) {
		SendMessageToWX.Req req = new SendMessageToWX.Req(request.getExtras());
		byte[] thumb = req.message.thumbData;
		// thumb[1] is the second byte of the JPEG start-of-image marker FF D8, so a PNG thumbnail
		// fails here before decoding, and a null or empty thumbData throws.
		assertEquals((byte) 0xD8, thumb[1]);
		Bitmap image = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
		// The 300x200 source must come out exactly 128x128, so an aspect-keeping scale alone
		// (128x85) fails here.
		assertEquals("128x128", image.getWidth() + "x" + image.getHeight());
		return req;
	}

	private static void answer(ActivityController<? extends Activity> controller, Intent request, int errCode, int result) {
		// errStr is always "denied", which lets tests check that a failed answer's message is
		// toasted; deliver also asserts that the manifest routes the answer to this same activity
		// class.
		Example.deliver(controller, WeChat.answer(request, errCode, "denied"));
		assertEquals(result, Example.result(controller));
	}

	// the activity ended with RESULT_CANCELED and this toast, and sent WeChat nothing
	private static void refused(ActivityController<? extends Activity> controller, String toast) {
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		assertEquals(RESULT_CANCELED, Example.result(controller));
		// WeChat.request() consumes the next started activity, so this proves nothing was sent
		// only if earlier requests in the test were already taken.
		assertNull(WeChat.request());
		// Cleared so that a later refused(..., null) in the same test does not see this toast.
		ShadowToast.reset();
	}

	@Test
	public void sharesCardFromLocalImageAndSentIsOk() throws Exception {
		ActivityController<? extends Activity> controller = start(WXEntryActivity.class, card());
		Intent request = WeChat.request();
		SendMessageToWX.Req req = shared(request);
		WXMiniProgramObject card = (WXMiniProgramObject) req.message.mediaObject;
		// The expected values trace the extras: orgid gh_1 becomes userName gh_1@app, path pages/a
		// gains .html, url passes through as webpageUrl, comment Hi fills both title and
		// description, and guid g-1 becomes the transaction.
		assertEquals(List.of("gh_1@app", "pages/a.html", "https://example.com/", "Hi", "Hi", "g-1"), List.of(card.userName,
				card.path, card.webpageUrl, req.message.title, req.message.description, req.transaction));
		answer(controller, request, 0, RESULT_OK);
	}

	@Test
	public void sharesHttpImageAndRefusesOneThatCannotBeRead() throws Exception {
		byte[] png = Files.readAllBytes(Path.of(IMAGE));
		// Port 0 lets the system pick a free loopback port, read back below; only /card.png has a
		// handler, so /missing.png gets the server's 404.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/card.png", exchange -> {
			exchange.sendResponseHeaders(200, png.length);
			exchange.getResponseBody().write(png);
			exchange.close();
		});
		server.start();
		try {
			Map<String, String> extras = card();
			String site = "http://127.0.0.1:" + server.getAddress().getPort();
			extras.put("image", site + "/card.png");
			// Never answered; shared() consumes its request, so the check for no request in
			// refused() only concerns the second launch.
			start(WXEntryActivity.class, extras);
			shared(WeChat.request());
			extras.put("image", site + "/missing.png");
			// An image URL that cannot be loaded refuses the share with the same toast as an empty
			// url.
			refused(start(WXEntryActivity.class, extras), "发送微信请求失败");
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void shareAnswers() throws Exception {
		// -2 and -1 both end RESULT_CANCELED; the toast is not reset between them, so the check
		// after them sees the one left by the -1 answer, carrying its errStr.
		answer(start(WXEntryActivity.class, card()), WeChat.request(), -2, RESULT_CANCELED);
		answer(start(WXEntryActivity.class, card()), WeChat.request(), -1, RESULT_CANCELED);
		assertEquals("denied", ShadowToast.getTextOfLatestToast());
		// an answer of another type (here a payment's) is taken as done
		ActivityController<? extends Activity> controller = start(WXEntryActivity.class, card());
		// newIntent is called directly rather than through Example.deliver, because command type 5
		// makes WeChat.answer build a PayResp addressed to WXPayEntryActivity, which deliver's
		// manifest check would reject; WXEntryActivity still ends RESULT_OK although errCode is
		// -1.
		controller.newIntent(WeChat.answer(WeChat.request().putExtra("_wxapi_command_type", 5), -1, null));
		assertEquals(RESULT_OK, Example.result(controller));
	}

	@Test
	public void refusedShares() throws Exception {
		// No WeChat.install() here, so the SDK finds no WeChat package.
		refused(Example.launch(WXEntryActivity.class, card()), "未安装微信");
		Map<String, String> extras = card();
		extras.put("url", "");
		refused(start(WXEntryActivity.class, extras), "发送微信请求失败");
		extras = card();
		extras.remove("guid");
		// With no guid the share is expected to end canceled with no toast at all and nothing
		// sent.
		refused(start(WXEntryActivity.class, extras), null);
	}

	@Test
	public void paymentReachesWeChatPayAndUnpaidIsCanceled() throws Exception {
		ActivityController<? extends Activity> controller = start(WXPayEntryActivity.class, payment());
		Intent request = WeChat.request();
		// The SDK sends a payment to the pay entry class that WeChat.install() put in the package
		// meta-data.
		assertEquals(WeChat.PAY_ENTRY, request.getComponent().getClassName());
		PayReq req = new PayReq();
		req.fromBundle(request.getExtras());
		// Map.of rejects null values, so a field that did not reach the PayReq fails here with a
		// NullPointerException rather than an unequal map.
		assertEquals(payment(), Map.of("appId", req.appId, "partnerId", req.partnerId, "prepayId", req.prepayId,
				"packageValue", req.packageValue, "nonceStr", req.nonceStr, "timeStamp", req.timeStamp, "sign", req.sign));
		answer(controller, request, -2, RESULT_CANCELED);
	}

	@Test
	public void paymentAnswers() throws Exception {
		answer(start(WXPayEntryActivity.class, payment()), WeChat.request(), 0, RESULT_OK);
		answer(start(WXPayEntryActivity.class, payment()), WeChat.request(), -1, RESULT_CANCELED);
		assertEquals("denied", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refusedPayments() throws Exception {
		refused(Example.launch(WXPayEntryActivity.class, payment()), "未安装微信");
		Map<String, String> extras = payment();
		extras.put("sign", "");
		// An empty sign, and then no sign key at all, are each refused silently: canceled, no
		// toast, nothing sent.
		refused(start(WXPayEntryActivity.class, extras), null);
		extras.remove("sign");
		refused(start(WXPayEntryActivity.class, extras), null);
	}
}
