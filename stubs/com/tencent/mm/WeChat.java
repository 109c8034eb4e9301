// Stand-in for the WeChat app (package com.tencent.mm), a host program and, for pay, a billing service
// that no machine here has: it installs the package that the OpenSDK looks for, hands over the request
// that the app's SDK sent, and answers it with the caller's errCode and errStr.
package com.tencent.mm;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.robolectric.RuntimeEnvironment;

public final class WeChat {
	// the class that this stand-in declares as its pay entry: the SDK sends a payment there
	public static final String PAY_ENTRY = "com.tencent.mm.PayEntry";

	public static void install() {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.tencent.mm";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = "com.tencent.mm";
		info.applicationInfo.metaData = new Bundle();
		info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", Build.SDK_INT);
		info.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", PAY_ENTRY);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	// the next activity intent that the app started: its SDK's request to WeChat, or null
	public static Intent request() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	// WeChat's answer to a request, addressed to the requesting app's entry activity
	public static Intent answer(Intent request, int errCode, String errStr) {
		// Only command type 5, which the tests treat as a payment, gets a PayResp; every other
		// type is answered as a share, whereas the WeChat app answers each request type with its
		// own response type.
		boolean pay = request.getIntExtra("_wxapi_command_type", 0) == 5;
		BaseResp resp = pay ? new PayResp() : new SendMessageToWX.Resp();
		resp.errCode = errCode;
		resp.errStr = errStr;
		resp.transaction = request.getStringExtra("_wxapi_basereq_transaction");
		Bundle extras = new Bundle();
		resp.toBundle(extras);
		String app = request.getStringExtra("_mmessage_appPackage");
		String content = request.getStringExtra("_mmessage_content");
		return new Intent().setComponent(new ComponentName(app, app + (pay ? ".wxapi.WXPayEntryActivity" : ".wxapi.WXEntryActivity")))
				.putExtras(extras).putExtra("wx_token_key", "com.tencent.mm.openapi.token")
				.putExtra("_mmessage_content", content).putExtra("_mmessage_sdkVersion", Build.SDK_INT)
				.putExtra("_mmessage_appPackage", "com.tencent.mm")
				.putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a(content, Build.SDK_INT, "com.tencent.mm"));
	}
}
