/*
 * Checks the WeChat, Facebook and Alipay helpers that TDPResidentActivity hands out, with outcomes
 * read from the native notifications. WeChat sharing and payment depend on an app id stored in
 * TDPKitPrefs. WeChat login depends on initialize, and isWXAppInstalled follows the package
 * manager. Facebook shares and logins are answered through the activity's started-for-result
 * intents, while a shadowed PayTask answers Alipay with a paid status.
 */
package hk.com.belnozo.TDPKit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.alipay.sdk.app.PayTask;

import hk.com.belnozo.TDPKit.Social.CFacebookHelper;
import hk.com.belnozo.TDPKit.Social.CWeChatHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** WeChat, Facebook and Alipay through the helpers the activity owns. */
@RunWith(RobolectricTestRunner.class)
public class SocialTest extends ActivityTestBase {

	@Test
	public void weChatSharesThroughTheApiBuiltFromTheStoredAppId() throws Exception {
		start(null);
		CWeChatHelper weChat = activity.GetWeChatHelper();
		// Without a stored WeChatAppId, even a complete share fails.
		assertFalse(weChat.ShareToWeChat("weChatContact", "t", "hello", "", "", "", ""));
		activity.getSharedPreferences("TDPKitPrefs", Context.MODE_PRIVATE).edit().putString("WeChatAppId", "wx1").commit();

		// The same helper succeeds once the id is stored, so the id is read at share time.
		assertTrue(weChat.ShareToWeChat("weChatContact", "t", "hello", "", "", "", ""));
		assertTrue(weChat.ShareToWeChat("weChatMoments", "t", "d", png(), "", "", ""));
		// The image share leaves exactly one file in the external cache directory.
		assertEquals(1, activity.getExternalCacheDir().list().length);
		assertTrue(weChat.ShareToWeChat("weChatMoments", "t", "d", png(), "http://localhost/page", "", ""));
		assertTrue(weChat.ShareToWeChat("weChatContact", "t", "d", "", "", "http://localhost/v.mp4", ""));
		assertTrue(weChat.ShareToWeChat("weChatContact", "t", "d", "", "", "/sdcard/v.mp4", "app://x"));
		// A share with no title and no description is refused.
		assertFalse(weChat.ShareToWeChat("weChatContact", "", "", "", "", "", ""));
		// The answer follows whether the package com.tencent.mm is installed.
		assertFalse(weChat.isWXAppInstalled());
		installWeChat();
		assertTrue(weChat.isWXAppInstalled());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aWeChatShareWhoseImageWontDecodeFails() throws Exception {
		start(null);
		activity.getSharedPreferences("TDPKitPrefs", Context.MODE_PRIVATE).edit().putString("WeChatAppId", "wx1").commit();
		File notAnImage = new File(activity.getCacheDir(), "note.txt");
		Files.write(notAnImage.toPath(), "text".getBytes());
		CWeChatHelper weChat = activity.GetWeChatHelper();
		// A missing image fails even with a page URL, and a file that does not decode as an image
		// fails as well.
		assertFalse(weChat.ShareToWeChat("weChatMoments", "t", "d", "/missing.png", "http://localhost/page", "", ""));
		assertFalse(weChat.ShareToWeChat("weChatMoments", "t", "d", notAnImage.getPath(), "", "", ""));
	}

	private void installWeChat() {
		PackageInfo weChat = new PackageInfo();
		weChat.packageName = "com.tencent.mm";
		shadowOf(activity.getPackageManager()).installPackage(weChat);
	}

	@Test
	public void weChatLoginAndLogout() {
		start(null);
		CWeChatHelper weChat = activity.GetWeChatHelper();
		// A login before initialize posts a login error. After initialize, the login only marks
		// the SSO type and posts nothing here.
		weChat.wechat_login();
		assertTrue(weChat.initialize("wx1"));
		weChat.wechat_login();
		assertEquals("wechat", activity.mDoingSSOType);
		weChat.wechat_logout();

		drainGL();
		assertEquals(Arrays.asList(
				"native nativePostNotification {action=login, errorDesc=error, serviceType=wechat, type=sso}",
				"native nativePostNotification {action=logout, errorDesc=OK, serviceType=wechat, type=sso}"),
				NativeEngine.calls);
	}

	@Test
	public void aCompleteWeChatOrderReachesTheRequestButIsNotPaid() {
		start(null);
		activity.getSharedPreferences("TDPKitPrefs", Context.MODE_PRIVATE).edit().putString("WeChatAppId", "wx1").commit();
		installWeChat();
		Map<String, String> order = new HashMap<String, String>();
		for (String key : Arrays.asList("partnerId", "prepayId", "orderString", "random", "timestamp"))
			order.put(key, "v");
		// An order without a sign fails, and so does a complete one, since billing answers unpaid.
		assertFalse(activity.GetWeChatHelper().WeChatPay(order));
		order.put("sign", "s");
		assertFalse("billing answers unpaid", activity.GetWeChatHelper().WeChatPay(order));
	}

	/** Answers the activity started last for result, as the system does. */
	private Intent answer(int resultCode, Intent result) {
		ShadowActivity shadow = shadowOf(activity);
		Intent started = shadow.getNextStartedActivityForResult().intent;
		shadow.receiveResult(started, resultCode, result);
		settle();
		return started;
	}

	@Test
	public void facebookSharesReportTheirResults() throws Exception {
		// Built with its own controller, so the test can pause and resume the activity later.
		ActivityController<TDPResidentActivity> controller = Robolectric.buildActivity(TDPResidentActivity.class).setup();
		activity = controller.get();
		CFacebookHelper facebook = activity.GetFacebookHelper();
		assertTrue(facebook.shareWebpage("t", "d", null, "http://localhost/"));
		// RESULT_OK reports success, RESULT_CANCELED reports onCancel, and RESULT_FIRST_USER
		// becomes a FacebookException naming result code 1.
		assertEquals("ShareLinkContent", answer(Activity.RESULT_OK, null).getStringExtra("content_type"));
		assertTrue(facebook.shareImage("t", png()));
		assertEquals("SharePhotoContent", answer(Activity.RESULT_CANCELED, null).getStringExtra("content_type"));
		assertTrue(facebook.shareVideo("t", "d", png(), "/sdcard/v.mp4"));
		assertEquals("ShareVideoContent", answer(Activity.RESULT_FIRST_USER, null).getStringExtra("content_type"));

		// Returns false, yet starts an ACTION_SEND for result. With no result delivered, the two
		// pause and resume cycles end in a single messenger notification of "unknown".
		assertFalse(facebook.shareImageToFacebookMessenger(png()));
		assertEquals(Intent.ACTION_SEND, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
		controller.pause().resume();
		controller.pause().resume();
		settle();
		assertEquals(Arrays.asList(
				"native nativePostNotification {errCode=, errMsg=, result=success, type=facebookShare}",
				"native nativePostNotification {errCode=0, errMsg=onCancel, result=error, type=facebookShare}",
				"native nativePostNotification {errCode=0, errMsg=com.facebook.FacebookException: result code 1, result=error, type=facebookShare}",
				"native nativePostNotification {errCode=unknown, errMsg=unknown, result=unknown, type=facebookMessengerShare}"),
				calls("nativePostNotification"));
	}

	@Test
	public void facebookLoginCheckLoginAndLogout() {
		start(null);
		CFacebookHelper facebook = activity.GetFacebookHelper();
		facebook.facebook_login();
		answer(Activity.RESULT_CANCELED, null);
		facebook.facebook_login();
		// Expiry given in milliseconds, 1500000000000, is reported as expires_in 1500000000.
		answer(Activity.RESULT_OK, new Intent().putExtra("access_token", "tok").putExtra("user_id", "u1")
				.putExtra("expires", 1500000000000L));
		// Check-login answers OK while logged in and NotLogin after the logout.
		facebook.facebook_checklogin();
		facebook.facebook_logout();
		settle();
		facebook.facebook_checklogin();
		settle();
		assertEquals(Arrays.asList(
				"native nativePostNotification {action=login, errorDesc=onCancel, serviceType=facebook, type=sso}",
				"native nativePostNotification {accessToken=tok, action=login, errorDesc=OK, expires_in=1500000000, openId=u1, serviceType=facebook, type=sso}",
				"native nativePostNotification {action=check-login, errorDesc=OK, serviceType=facebook, type=sso}",
				"native nativePostNotification {action=logout, errorDesc=OK, serviceType=facebook, type=sso}",
				"native nativePostNotification {action=check-login, errorDesc=NotLogin, serviceType=facebook, type=sso}"),
				NativeEngine.calls);
	}

	/** The one place where billing answers paid: an order paid in the SDK's form. */
	@Implements(PayTask.class)
	public static class PaidAlipay {
		/**
		 * Returns a paid status, 9000, with the order string echoed back inside the result.
		 */
		@Implementation
		protected String pay(String orderInfo) {
			return "resultStatus={9000};memo={};result={out_trade_no=" + orderInfo + "&success=true}";
		}
	}

	@Test
	@Config(instrumentedPackages = "com.alipay.sdk.app", shadows = PaidAlipay.class)
	public void theAlipayStatusReachesTheEngine() {
		start(null);
		assertTrue(activity.GetAlipayHelper().Alipay(Collections.singletonMap("orderString", "order")));
		assertEquals(Collections.singletonList("native nativePostNotification {result=success, type=alipay_payment}"),
				awaitCalls("nativePostNotification"));
	}
}
