/*
 * Wraps the WeChat SDK for one host activity: login, logout, content sharing and payment. The SDK
 * handle is kept in wxApi. initialize creates and registers it, while GetWxApi otherwise builds it
 * lazily from a WeChat AppId saved in the activity's obscured preferences. Login and logout report
 * their outcome through the activity's SSO helper instead of a return value. Sharing and payment
 * return whether a request was handed to the SDK, sending through GetWxApi, so they still work
 * when initialize was never called.
 */
package hk.com.belnozo.TDPKit.Social;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.sdk.modelmsg.WXFileObject;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXVideoObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import hk.com.belnozo.TDPKit.AegisLog;
import hk.com.belnozo.TDPKit.AegisUtility;
import hk.com.belnozo.TDPKit.TDPResidentActivity;
import hk.com.belnozo.TDPKit.util.ObscuredSharedPreferences;

import java.io.File;
import java.util.Map;
import java.util.UUID;

public class CWeChatHelper
{
    private static final String TAG="TDPKit_CWeChatHelper";
    // Property
    private TDPResidentActivity mActivity = null;
    /**
     * Shared SDK handle, set by initialize or lazily by GetWxApi; wechat_login and
     * isWXAppInstalled read this field directly, so they see null until one of those has run.
     */
    private IWXAPI wxApi = null;
    /**
     * Edge length in pixels of every share thumbnail.
     */
    private static final int THUMB_SIZE = 90;

    // Constructor
    public CWeChatHelper( TDPResidentActivity activity )
    {
        mActivity = activity;
    }

    // Initializer
    public boolean initialize(String AppId)
    {
        // Returns false only when there is no activity; the SDK calls themselves are not checked,
        // so any other case returns true.
        boolean result = false;
        if( mActivity == null ) return result;

        // IWXAPI 是第三方app和微信通信的 openapi 接口
        wxApi = WXAPIFactory.createWXAPI(mActivity, null);

        // 将该app注册到微信
        wxApi.registerApp(AppId);

        // The handle is created with a null AppId and the id is supplied through registerApp,
        // unlike GetWxApi, which passes the stored id to createWXAPI and does not call
        // registerApp.
        result = true;
        return result;
    }

    // 执行 WeChat 登入
    public boolean wechat_login()
    {
        // Asks WeChat for user-info authorisation with the fixed state "android"; the answer
        // arrives outside this method.
        final SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "android";

        // Always returns true; a null handle or a rejected sendReq is reported as an "error"
        // notification, and an accepted request marks "wechat" as the SSO type in progress so the
        // later reply can be matched.
        if( wxApi != null ) {
            if ( wxApi.sendReq(req) == false ) {
                mActivity.GetSSOHelper().sendSSONotification("wechat", "login", "error");
            } else {
                mActivity.SetDoingSSOType("wechat");
            }
        } else {
            mActivity.GetSSOHelper().sendSSONotification("wechat", "login", "error");
        }
        return true;
    }

    // 執行 WeChat 登出
    public boolean wechat_logout()
    {
        // Only broadcasts "OK" to the SSO listeners; the SDK handle and any stored AppId are left
        // untouched.
        mActivity.GetSSOHelper().sendSSOBroadcast("wechat", "logout", "OK");
        return true;
    }

    public IWXAPI GetWxApi() {
        // Lookup order: cached handle, then the "WeChatAppId" entry of the "TDPKitPrefs"
        // preferences; it returns null when there is no activity, no preferences or no stored id,
        // and a created handle is cached for later calls.
        if( wxApi != null ) {
            return wxApi;
        } else if( mActivity != null ) {
            // 從 ObscuredSharedPreferences 的 TDPKitPrefs 取出 WeChat AppId。
            ObscuredSharedPreferences prefs = ObscuredSharedPreferences.getPrefs(mActivity, "TDPKitPrefs", Context.MODE_PRIVATE);
            if( prefs != null ){
                String strWeChatAppId = prefs.getString("WeChatAppId", null);
                if( strWeChatAppId != null ) {
                    wxApi = WXAPIFactory.createWXAPI(mActivity, strWeChatAppId);
                    return wxApi;
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Exactly one content kind is sent, chosen by the first non-empty argument in this order:
     * customUrl, videoUrl, url, img, desc. For example, with customUrl and videoUrl empty and url
     * set, a webpage is shared even if img is also given, and img becomes only its thumbnail.
     * Every argument that the chosen branch reaches must be non-null, because length() or equals()
     * is called on it. Returns false when everything is empty.
     */
    public boolean ShareToWeChat(String scene, String title, String desc, String img, String url, String videoUrl, String customUrl){
        boolean result = false;
        AegisLog.d(TAG, "----ShareToWeChat-------");
        AegisLog.d(TAG, "scene : " + scene);
        AegisLog.d(TAG, "title : " + title);
        AegisLog.d(TAG, "desc : " + desc);
        AegisLog.d(TAG, "img : " + img);
        AegisLog.d(TAG, "url : " + url);
        AegisLog.d(TAG, "videoUrl : " + videoUrl);
        AegisLog.d(TAG, "customUrl : " + customUrl);
        AegisLog.d(TAG, "----ShareToWeChat-------");
        // App-extension shares always go to a chat session; scene is ignored in this branch.
        if(customUrl.length() > 0){
            // 初始化一个WXAppExtendObject对象，填写url
            WXAppExtendObject appdata = new WXAppExtendObject();
            appdata.extInfo = customUrl;

            // 用 WXAppExtendObject 對象初始化一個 WXMediaMessage 對象
            WXMediaMessage msg = new WXMediaMessage();
            msg.title = title;
            msg.description = desc;

            if(img.length() > 0){
                // 設置縮略圖
                Bitmap bmp = BitmapFactory.decodeFile(img);
                // An image that can't be decoded fails the share.
                if(bmp == null){
                    return result;
                }
                // The thumbnail is forced to 90x90 without keeping the aspect ratio. The full-size
                // bitmap is recycled only after the scaled copy exists, because scaling reads from
                // it, and not when it is already 90x90, since scaling then returns it as the copy.
                Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
                if(thumbBmp != bmp) bmp.recycle();
                msg.thumbData = AegisUtility.bmpToByteArray(thumbBmp, true);
            }

            msg.mediaObject = appdata;

            // 構造一個Req
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("appdata");
            req.message = msg;
            req.scene = SendMessageToWX.Req.WXSceneSession;

            // 調用api接口，發送數據到微信
            if(GetWxApi() != null && GetWxApi().sendReq(req) == true){
                result = true;
            }
        } else if(videoUrl.length() > 0){
            WXMediaMessage msg;

            // A value starting with "http" is shared as an online video link; anything else is
            // treated as a local file path and sent as a file object.
            if(videoUrl.startsWith("http") == true){
                WXVideoObject video = new WXVideoObject();
                video.videoUrl = videoUrl;

                // 用 WXVideoObject 對象初始化一個 WXMediaMessage 對象
                msg = new WXMediaMessage(video);
            } else{
                WXFileObject fileObj = new WXFileObject();
                fileObj.filePath = videoUrl;

                // 用 WXFileObject 對象初始化一個 WXMediaMessage 對象
                msg = new WXMediaMessage(fileObj);
            }

            msg.title = title;
            msg.description = desc;

            if(img.length() > 0){
                // 設置縮略圖
                Bitmap bmp = BitmapFactory.decodeFile(img);
                if(bmp == null){
                    return result;
                }
                Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
                if(thumbBmp != bmp) bmp.recycle();
                msg.thumbData = AegisUtility.bmpToByteArray(thumbBmp, true);
            }

            // 構造一個Req
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("video");
            req.message = msg;

            // Only the exact string "weChatContact" selects a chat session; any other scene value,
            // including an empty one, posts to the timeline.
            if(scene.equals("weChatContact") == true){
                req.scene = SendMessageToWX.Req.WXSceneSession;
            } else{
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
            }

            // 調用api接口，發送數據到微信
            if(GetWxApi() != null && GetWxApi().sendReq(req) == true){
                result = true;
            }
        } else if(url.length() > 0){
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = url;

            // 用 WXWebpageObject 對象初始化一個 WXMediaMessage 對象
            WXMediaMessage msg = new WXMediaMessage(webpage);
            msg.title = title;
            msg.description = desc;

            if(img.length() > 0){
                // 設置縮略圖
                Bitmap bmp = BitmapFactory.decodeFile(img);
                if(bmp == null){
                    return result;
                }
                Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
                if(thumbBmp != bmp) bmp.recycle();
                msg.thumbData = AegisUtility.bmpToByteArray(thumbBmp, true);
            }

            // 構造一個Req
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("webpage");
            req.message = msg;

            if(scene.equals("weChatContact") == true){
                req.scene = SendMessageToWX.Req.WXSceneSession;
            } else{
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
            }

            // 調用api接口，發送數據到微信
            if(GetWxApi() != null && GetWxApi().sendReq(req) == true){
                result = true;
            }
        } else if(img.length() > 0){
            // copy resource to external cache directory for WeChat
            // The image is copied to the external cache under a random UUID file name, so repeated
            // shares never overwrite each other's file. WeChat then reads the image from that
            // copy.
            String dstExternalPath = UUID.randomUUID().toString();
            // The cache path is concatenated directly with the UUID, so GetExternalCachePath must
            // already end with a separator.
            dstExternalPath = mActivity.GetExternalCachePath() + dstExternalPath;
            TDPResidentActivity.copyFile(img, dstExternalPath);

            File file = new File(dstExternalPath);
            if(file.exists() == false){
                return result;
            }

            // 初始化一个WXImageObject对象
            WXImageObject imgObj = new WXImageObject();
            imgObj.setImagePath(dstExternalPath);

            // 填充一个WXMediaMessage对象
            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = imgObj;

            msg.title = title;
            msg.description = desc;

            // 設置縮略圖
            Bitmap bmp = BitmapFactory.decodeFile(dstExternalPath);
            if(bmp == null){
                return result;
            }
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
            if(thumbBmp != bmp) bmp.recycle();
            msg.thumbData = AegisUtility.bmpToByteArray(thumbBmp, true);

            // 構造一个Req
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("img");
            req.message = msg;

            // 表示發送消息給微信好友
            if(scene.equals("weChatContact") == true){
                req.scene = SendMessageToWX.Req.WXSceneSession;
            }
            // 表示發送到朋友圈。WXSceneSession和WXSceneTimeline分别代表聊天界面和朋友圈。
            else{
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
            }

            // 調用api接口，發送數據到微信
            if(GetWxApi() != null && GetWxApi().sendReq(req) == true){
                result = true;
            }
        } else if(desc.length() > 0){
            // 初始化一個WXTextObject對象，填寫要發送的文字即可。
            WXTextObject textObj = new WXTextObject();
            textObj.text = desc;

            // 用WXTextObject對象初始化一個WXMediaMessage對象
            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = textObj;

            msg.title = title;
            msg.description = desc;

            // 構造一個Req
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("text"); // 用於唯一標識一個請求
            req.message = msg;

            // 表示發送消息給微信好友
            if(scene.equals("weChatContact") == true){
                AegisLog.d(TAG, "WXSceneSession");
                req.scene = SendMessageToWX.Req.WXSceneSession;
            }
            // 表示發送到朋友圈。WXSceneSession和WXSceneTimeline分别代表聊天界面和朋友圈。
            else{
                AegisLog.d(TAG, "WXSceneTimeline");
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
            }

            // 調用api接口，發送數據到微信
            if(GetWxApi() != null && GetWxApi().sendReq(req) == true){
                result = true;
            }
        }

        return result;
    }

    /**
     * Appends the current time in milliseconds to the type, for example "img" followed by the
     * millisecond count; a null type gives the bare number.
     */
    private String buildTransaction(final String type){
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Builds a payment request from server-supplied values and sends it only when WeChat is
     * installed and supports the API. The map keys differ from the request fields: "orderString"
     * fills packageValue and "random" fills nonceStr. Returns false without sending when there is
     * no handle or any required value is missing or empty.
     */
    public boolean WeChatPay(Map<String, String> ResultMap)
    {
        boolean result = false;
        IWXAPI WeChatApi = GetWxApi();
        if( WeChatApi != null ) {
            PayReq req = new PayReq();
            // 基本資訊 ---------------------------------------------------------------------------------
            String appId = "";
            // Only the AppId has a fallback, taken from CSocialSecretKeeper when the map lacks
            // "appId"; it is also the only value that is checked for null.
            if( ResultMap.containsKey("appId") )
                appId = ResultMap.get("appId");
            else
                appId = CSocialSecretKeeper.GetWeChatAppId(mActivity);
            if ( appId == null || appId.isEmpty() )
                return result;

            // A missing key leaves the empty default, which fails the isEmpty check and aborts;
            // values that are present must be non-null, because isEmpty is called on them.
            String partnerId = "";
            if( ResultMap.containsKey("partnerId") )
                partnerId = ResultMap.get("partnerId");
            if ( partnerId.isEmpty() )
                return result;
            String prepayId = "";
            if( ResultMap.containsKey("prepayId") )
                prepayId = ResultMap.get("prepayId");
            if ( prepayId.isEmpty() )
                return result;
            String packageValue = "";
            if( ResultMap.containsKey("orderString") )
                packageValue = ResultMap.get("orderString");
            if ( packageValue.isEmpty() )
                return result;

            String nonceStr = "";
            if( ResultMap.containsKey("random") )
                nonceStr = ResultMap.get("random");
            if ( nonceStr.isEmpty() )
                return result;

            String timeStamp = "";
            if( ResultMap.containsKey("timestamp") )
                timeStamp = ResultMap.get("timestamp");
            if ( timeStamp.isEmpty() )
                return result;

            // 加密資訊 ---------------------------------------------------------------------------------
            String sign = "";
            if( ResultMap.containsKey("sign") )
                sign = ResultMap.get("sign");
            if ( sign.isEmpty() )
                return result;

            req.appId = appId;
            req.partnerId = partnerId;
            req.prepayId = prepayId;
            req.packageValue = packageValue;
            req.nonceStr = nonceStr;
            req.timeStamp = timeStamp;
            req.sign = sign;

            // 執行 WeChat 支付 ---------------------------------------------------------------------------
            if (WeChatApi.isWXAppInstalled() && WeChatApi.isWXAppSupportAPI() ) {
                // The result is only whether the SDK accepted the request; the payment outcome is
                // delivered separately.
                result = WeChatApi.sendReq(req);
            }
        }
        return result;
    }

    public boolean isWXAppInstalled(){
        // Uses the field rather than GetWxApi, so this reports false before a handle exists even
        // if WeChat is installed.
        if(mActivity == null || wxApi == null){
            return false;
        }

        return wxApi.isWXAppInstalled();
    }
}
