package cn.zallavel.share.sina;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.StatusesAPI;

/** 
 * @description 新浪微博分享管理器
 */
public class ShareSinaManager {
	private static final String		TAG					= "Share_Sina_Manager";
	
	/**
	 * Must be an Activity for the SSO path in sinaShare, which casts it.
	 */
	private Context					mContext			= null;
	private WeiboAuth				mWeiboAuth;
	private SsoHandler				mSsoHandler;
	private IWeiboShareAPI			mWeiboShareAPI		= null;
	private Oauth2AccessToken		mAccessToken;
	private StatusesAPI				mStatusesAPI		= null;

	public ShareSinaManager(Context context) {
		mContext = context;
	}
	
	/**
	 * <p>Description: 分享启动</p>
	 */
	public void shareStart() {
		// Override method, 子类复写
	}

	/**
	 * <p>Description: 分享结束</p>
	 * @param isSuccess				true表示分享成功，否则失败
	 */
	public void shareFinish(boolean isSuccess) {
		// Override method, 子类复写
	}

	/**
	 * <p>Description: 分享到新浪微博</p>
	 * @param content					分享内容
	 * @param bitmap					分享图片
	 */
	public void sinaShare(String content, Bitmap bitmap) {
		Log.i(TAG, "sinzShare() content = " + content);
		// 创建微博授权对象，并初始化
		mWeiboAuth = new WeiboAuth(mContext, "YOUR_SINA_APP_KEY", "https://api.weibo.com/oauth2/default.html",
				"email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
		// 获取微博访问令牌
		mAccessToken = AccessTokenKeeper.readAccessToken(mContext);
		// 判断令牌是否有效
		if (mAccessToken.isSessionValid()) {
			sinaShareAfterAuth(content, bitmap);
		} else {
			// Kept in a field so that setCallBack can forward the activity result; authorization
			// only completes if the host's onActivityResult calls setCallBack.
			mSsoHandler = new SsoHandler((Activity) mContext, mWeiboAuth); // 授权
			AuthListener listener = new AuthListener(content, bitmap);
			// The listener reports a failed authorization; after a successful one the share
			// reports through onResponse.
			mSsoHandler.authorize(listener);
		}
	}
	
	/**
	 * <p>Description: 新浪微博授权后调用，分享</p>
	 * @param content	分享内容
	 * @param bitmap	分享图片
	 */
	private void sinaShareAfterAuth(String content, Bitmap bitmap) {
		// 通过手机微博分享
		if (!shareBySinaClient(content, bitmap)) {
			shareFinish(false);
		}
	}
	
	/**
	 * <p>Description: 通过微博客户端分享</p>
	 * @param content					分享内容
	 * @param bitmap					分享图片
	 * @return							是否启动微博客户端，true表示启动，否则未安装客户端
	 */
	public boolean shareBySinaClient(String content, Bitmap bitmap) {
		// Returns false without calling shareFinish; sinaShareAfterAuth reports the missing client.
		mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(mContext, "YOUR_SINA_APP_KEY");
		mWeiboShareAPI.registerApp();
		if (!mWeiboShareAPI.isWeiboAppInstalled()) {
			// 微博客户端不存在
			return false;
		}
		WeiboMultiMessage weiboMessage = new WeiboMultiMessage();// 初始化微博内容
		weiboMessage.textObject = getTextObj(content);
		weiboMessage.imageObject = getImageObj(bitmap);
		SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();// 初始化
		// The transaction id is the current time in milliseconds, so two requests in the same
		// millisecond get the same id.
		request.transaction = String.valueOf(System.currentTimeMillis());
		request.multiMessage = weiboMessage;
		mWeiboShareAPI.sendRequest(request); // 请求回调由IWeiboHandler.Response处理
		return true;
	}

	/**
	 * <p>Description: 通过API分享</p>
	 * @param content					分享内容
	 * @param bitmap					分享图片
	 */
	public void shareBySinaAPI(String content, Bitmap bitmap) {
		mAccessToken = AccessTokenKeeper.readAccessToken(mContext);
		mStatusesAPI = new StatusesAPI(mAccessToken);
		// 检查微博发送的文本是否超过140字，如果超过140字，请处理成小于等于140字再发送
		String text = content.length() > 140 ? content.substring(0, 140) : content;
		// shareStart is called only on this API path; the client path never calls it.
		shareStart();
		mStatusesAPI.upload(text, bitmap, null, null, mListener); // 请求回调由mListener处理
	}

	/**
	 * <p>Description: 获取分享文本内容</p>
	 * @param content					分享文本内容
	 * @return							分享文本对象
	 */
	private TextObject getTextObj(String content) {
		TextObject textObject = new TextObject();
		textObject.text = content;
		return textObject;
	}
	
	/**
	 * <p>Description: 获取分享图片</p>
	 * @param bitmap					分享图片
	 * @return							分享图片对象
	 */
	private ImageObject getImageObj(Bitmap bitmap) {
		ImageObject imageObject = new ImageObject();
		imageObject.setImageObject(bitmap);
		return imageObject;
	}

	/**
	 * <p>Description: SSO 授权，必须添加到 onActivityResult()</p>
	 * @param requestCode				请求码
	 * @param resultCode				返回码
	 * @param data						数据
	 */
	public void setCallBack(int requestCode, int resultCode, Intent data) {
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
	
	/**
	 * <p>Description: 设置响应</p>
	 * @param intent					意图
	 * @param response					响应
	 */
	public void setResponse(Intent intent, IWeiboHandler.Response response) {
		// Needs shareBySinaClient to have run first, because mWeiboShareAPI is only created there.
		mWeiboShareAPI.handleWeiboResponse(intent, response);
	}
	
	/**
	 * <p>Description: 处理分享响应</p>
	 * @param baseResp
	 */
	public void onResponse(BaseResponse baseResp) {
		// Codes other than 0, 1 and 2 fall through without calling shareFinish.
		switch (baseResp.errCode) {
		case 0: // 成功
			shareFinish(true);
			break;
		case 1: // 取消
			shareFinish(false);
			break;
		case 2: // 失败
			shareFinish(false);
			break;
		}
	}
	
	  /**
	   *    当 SSO 授权 Activity 退出时，该函数被调用。
	   */
	class AuthListener implements WeiboAuthListener {
		private String	mContent	= null;
		private Bitmap	mBitmap		= null;

		public AuthListener(String content, Bitmap bitmap) {
			mContent = content;
			mBitmap = bitmap;
		}

		/**
		 * Called after setCallBack forwards the SSO result; a valid token leads straight into the
		 * client share.
		 */
		@Override
		public void onComplete(Bundle values) {
			// 从 Bundle 中解析 Token
			mAccessToken = Oauth2AccessToken.parseAccessToken(values);
			// 判断是否成功获得 Token
			if (mAccessToken.isSessionValid()) {
				// The token is saved before sharing, so the next sinaShare skips authorization.
				AccessTokenKeeper.writeAccessToken(mContext, mAccessToken);
				// 授权成功，分享信息
				sinaShareAfterAuth(mContent, mBitmap);
			} else {
				String code = values.getString("code");
				String message = "授权失败";
				if (!TextUtils.isEmpty(code)) {
					message = message + "\nObtained the code: " + code;
				}
				// 授权失败，分享提示
				shareFinish(false);
			}
		}

		@Override
		public void onCancel() {
			// 取消授权，分享提示
			shareFinish(false);
		}

		@Override
		public void onWeiboException(WeiboException e) {
			// 授权出现异常，分享提示
			shareFinish(false);
		}
	}
	
	/**
	 * 微博 OpenAPI 回调接口。
	 */
	private RequestListener	mListener	= new RequestListener() {		
		// Used only by the upload in shareBySinaAPI.
		@Override
		public void onComplete(String response) {
			shareFinish(true);
		}

		@Override
		public void onWeiboException(WeiboException exception) {
			exception.printStackTrace();
			shareFinish(false);
		}
		
	};
}
