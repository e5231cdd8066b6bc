/*
 * Wraps the Facebook SDK for the resident activity: link, photo and video sharing through a share
 * dialog, image and video sharing to Messenger, and login, logout and login checks. initialize()
 * creates the CallbackManager and ShareDialog, so it must run first; until then the share methods
 * return false. The activity must forward its onActivityResult and onResume calls here. The first
 * routes dialog and login results to the registered callbacks, and the second reports a Messenger
 * share once the user comes back. Outcomes reach the activity as string maps through
 * sendNotificaiton, or through the activity's SSO helper.
 */
package hk.com.belnozo.TDPKit.Social;

import android.content.Intent;
import android.net.Uri;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;

import hk.com.belnozo.TDPKit.AegisLog;
import hk.com.belnozo.TDPKit.TDPResidentActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class CFacebookHelper {

    /**
     * Used as SDK context, dialog host, login host and receiver of every notification.
     */
    private TDPResidentActivity mActivity;
    /**
     * Request code given to MessengerUtils.shareToMessenger by both Messenger share methods.
     */
    private static final int REQUEST_CODE_SHARE_TO_MESSENGER = 1;
    private CallbackManager fbCallbackManager = null;
    private ShareDialog shareDialog = null;
	private static final String	TAG = "TDPKit_CFacebookHelper";

	public CFacebookHelper(TDPResidentActivity activity) {
			this.mActivity = activity;
	}
    
    /**
     * Order matters: the SDK is initialized before the CallbackManager and ShareDialog are
     * created. Registering the dialog on the manager lets dialog results forwarded through
     * onActivityResult reach shareCallback.
     */
    public void initialize() {
    	FacebookSdk.sdkInitialize(this.mActivity.getApplicationContext());
        fbCallbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this.mActivity);
        // this part is optional
        shareDialog.registerCallback(fbCallbackManager, shareCallback);
    }

    /**
     * Set by the two Messenger share methods and cleared here on the next resume, so each share
     * produces one notification.
     */
    private boolean m_bSharingToFacebookMessenger = false;

    public void onResume() {
        if(m_bSharingToFacebookMessenger) {
        	m_bSharingToFacebookMessenger = false;
            // Messenger gives no result callback, so report an unknown outcome on return
            Map<String, String> mResultDict = new HashMap<String, String>();
            mResultDict.put("type", "facebookMessengerShare");
            mResultDict.put("result", "unknown");
            mResultDict.put("errCode", "unknown");
            mResultDict.put("errMsg", "unknown");
            this.mActivity.sendNotificaiton(mResultDict);
        }
    }

    /**
     * Receives share dialog outcomes under type "facebookShare". Cancel and error both report
     * result "error" with errCode "0" and differ only in errMsg ("onCancel" or the exception
     * text).
     */
    private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
        @Override
        public void onCancel() {
            AegisLog.d(TAG, "FacebookCallback::onCancel");
            sendResult("onCancel", "error", "0", "onCancel");
        }

        @Override
        public void onError(FacebookException error) {
            AegisLog.d(TAG, "FacebookCallback::onError: "+error.toString());
            AegisLog.d(TAG, "FacebookCallback::onError: "+error.getMessage());
            sendResult("onError", "error", "0", error.toString());
        }

        @Override
        public void onSuccess(Sharer.Result result) {
            AegisLog.d(TAG, "FacebookCallback::onSuccess!");
            sendResult("onSuccess", "success", "", "");
        }

        // title only goes to the log; the notification holds result, errCode and errMsg.
        public void sendResult(String title, String result, String errCode, String errMsg){
            AegisLog.d(TAG, "FacebookCallback::sendResult::"+title);
            Map<String, String> mResultDict = new HashMap<String, String>();
            mResultDict.put("type", "facebookShare");
            mResultDict.put("result", result);
            mResultDict.put("errCode", errCode);
            mResultDict.put("errMsg", errMsg);
            mActivity.sendNotificaiton(mResultDict);
        }
    };
    
    /**
     * Returns false before initialize(); otherwise it returns the manager's answer on whether it
     * consumed this result.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return fbCallbackManager != null && fbCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public boolean shareWebpage(String title, String description, String imageurl, String url)
    {
        Uri uri = null;
        if (null!=imageurl)
        {
            if (imageurl.startsWith("http"))
            {
                uri = Uri.parse(imageurl);
            }
            else
            {
                File file = new File(imageurl);
                uri = Uri.fromFile(file);
            }
        }

        ShareLinkContent content = new ShareLinkContent.Builder()
        .setContentTitle(title)
        .setContentDescription(description)
        .setContentUrl(Uri.parse(url))
        .setImageUrl(uri)
        .build();
        if (shareDialog != null){
            shareDialog.show(content);
            return true;
        }
        return false;
    }

    /**
     * imgurl must be non-null, because startsWith is called on it without a check; it uses the
     * same http-or-file rule as shareWebpage.
     */
    public boolean shareImage(String title, String imgurl)
    {
        Uri uri = null;

        if (imgurl.startsWith("http"))
        {
            uri = Uri.parse(imgurl);
        }
        else
        {
            File file = new File(imgurl);
            uri = Uri.fromFile(file);
        }

        SharePhoto photo = new SharePhoto.Builder()
        .setCaption(title)
        .setImageUrl(uri)
        .build();

        ArrayList<SharePhoto> imgList = new ArrayList<SharePhoto>();
        imgList.add(photo);

        // The content holds exactly one photo, and the title travels as its caption.
        SharePhotoContent photoContent = new SharePhotoContent.Builder()
        .setPhotos(imgList)
        .build();
        if (shareDialog != null){
            shareDialog.show(photoContent);
            return true;
        }
        return false;
    }

    /**
     * Both videoUrl and imgurl must be non-null and follow the http-or-file rule; imgurl becomes
     * the video's preview photo.
     */
    public boolean shareVideo(String title, String description, String imgurl, String videoUrl)
    {
        Uri videoUri = null;
        if (videoUrl.startsWith("http"))
        {
            videoUri = Uri.parse(videoUrl);
        }
        else
        {
            File file = new File(videoUrl);
            videoUri = Uri.fromFile(file);
        }

        Uri uri = null;
		if (imgurl.startsWith("http"))
		{
		uri = Uri.parse(imgurl);
		}
		else
		{
		File file = new File(imgurl);
		uri = Uri.fromFile(file);
		}

        ShareVideo shareVideo = new ShareVideo.Builder()
        .setLocalUrl(videoUri)
        .build();

        SharePhoto photo = new SharePhoto.Builder()
        .setImageUrl(uri)
        .build();
        ShareVideoContent videoContent = new ShareVideoContent.Builder()
        .setContentTitle(title)
        .setContentDescription(description)
        .setPreviewPhoto(photo)
        .setVideo(shareVideo)
        .build();
        if (shareDialog != null){
            shareDialog.show(videoContent);
            return true;
        }
        return false;
    }

    /**
     * Hands the image to Messenger as "image/jpeg" and sets the flag, so the caller learns of the
     * share only through the notification sent from onResume.
     */
    public boolean shareImageToFacebookMessenger(String imgurl)
    {
        Uri imguri = null;

        if (imgurl.startsWith("http"))
        {
            imguri = Uri.parse(imgurl);
        }
        else
        {
            File file = new File(imgurl);
            imguri = Uri.fromFile(file);
        }

        ShareToMessengerParams shareToMessengerParams =
				ShareToMessengerParams.newBuilder(imguri, "image/jpeg")
                   .build();
        MessengerUtils.shareToMessenger(
                mActivity,
                REQUEST_CODE_SHARE_TO_MESSENGER,
                shareToMessengerParams);
        m_bSharingToFacebookMessenger = true;
    	return false;
    }

    /**
     * Same flow as shareImageToFacebookMessenger, but the video is passed as "video/mp4".
     */
    public boolean shareVideoToFacebookMessenger(String videoUrl)
    {
        Uri videoUri = null;
        if (videoUrl.startsWith("http"))
        {
            videoUri = Uri.parse(videoUrl);
        }
        else
        {
            File file = new File(videoUrl);
            videoUri = Uri.fromFile(file);
        }

        ShareToMessengerParams shareToMessengerParams =
				ShareToMessengerParams.newBuilder(videoUri, "video/mp4")
                   .build();
        MessengerUtils.shareToMessenger(
                mActivity,
                REQUEST_CODE_SHARE_TO_MESSENGER,
                shareToMessengerParams);
        m_bSharingToFacebookMessenger = true;
    	return false;
    }

    //FB login


    public boolean facebook_login() {
        // Registers a login callback on the shared LoginManager, then starts login asking only for
        // public_profile. The method returns true at once, and the result comes later through
        // onActivityResult.
        AegisLog.d(TAG, "facebook login started");
        LoginManager manager = LoginManager.getInstance();
        manager.registerCallback(fbCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                AegisLog.d(TAG, "facebook login, onSuccess");
                Map<String, String> kvdict = new HashMap<String, String>();
                kvdict.put("type", "sso");
                kvdict.put("serviceType", "facebook");
                kvdict.put("action", "login");
                kvdict.put("accessToken", loginResult.getAccessToken().getToken());
                if (loginResult.getAccessToken().getExpires() != null) {
                    // The expiry is sent as seconds since the epoch, not seconds remaining;
                    // integer division truncates, so 5,999 ms gives "5". The key is omitted when
                    // the token has no expiry.
                    kvdict.put("expires_in", String.valueOf(loginResult.getAccessToken().getExpires().getTime()/1000));
                }
                kvdict.put("openId", loginResult.getAccessToken().getUserId());
                kvdict.put("errorDesc", "OK");
                // Success sends the full token map directly, while cancel and error send only a
                // status string through the SSO helper.
                mActivity.sendNotificaiton(kvdict);
            }

            @Override
            public void onCancel() {
                AegisLog.d(TAG, "facebook login, onCancel");
                mActivity.GetSSOHelper().sendSSONotification("facebook", "login", "onCancel");
            }

            @Override
            public void onError(FacebookException error) {
                AegisLog.d(TAG, "facebook login, onError");
                mActivity.GetSSOHelper().sendSSONotification("facebook", "login", "onError");
            }
        });
        manager.logInWithReadPermissions(this.mActivity, Arrays.asList("public_profile"));
        return true;
    }


    /**
     * Sends the permission deletion asynchronously and returns true at once. The local logout and
     * the "OK" broadcast run in onCompleted whatever the response holds.
     */
    public boolean facebook_logout() {
        AegisLog.d(TAG, "facebook logout");

        // revoke the app's permissions first, then log out locally
        GraphRequest deletePermissionsRequest = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/permissions/", null, HttpMethod.DELETE, new GraphRequest.Callback() {
            @Override
            public void onCompleted(GraphResponse graphResponse) {
                LoginManager.getInstance().logOut();
                mActivity.GetSSOHelper().sendSSOBroadcast("facebook", "logout", "OK");

            }
        });
        deletePermissionsRequest.executeAsync();
        return true;
    }

    /**
     * Checks only for a cached current token, without a network call, and broadcasts "OK" or
     * "NotLogin"; the return value is always true.
     */
    public boolean facebook_checklogin() {
        AegisLog.d(TAG, "facebook checklogin");
        if (AccessToken.getCurrentAccessToken() != null) {
            mActivity.GetSSOHelper().sendSSOBroadcast("facebook", "check-login", "OK");
        } else {
            mActivity.GetSSOHelper().sendSSOBroadcast("facebook", "check-login", "NotLogin");
        }
        return true;
    }

//end of FB login

}
