/*
 * Shows a share popup whose four buttons send the image sharefile.png, kept under
 * MyFactory.getApPath(), to QQ, QQ space, WeChat chat or WeChat friends. onCreate routes every
 * button to this activity's onClick. onClick picks the target by view id and hands the share
 * manager either the file path (QQ) or a decoded Bitmap (WeChat), together with a result listener.
 * It then finishes the activity, and a touch that no view consumes also closes it.
 */
package cn.dorvemex.feverenglish;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.dorvemex.feverenglish.tips.Tips;
import cn.zallavel.share.OnShareListener;
import cn.zallavel.share.qq.ShareQQManager;
import cn.zallavel.share.weixin.ShareWeiXinManager;

public class ShareActivity extends Activity implements View.OnClickListener {
	/**
	 * All four branches read this one file. If it is missing, the WeChat branches return early and
	 * leave the popup open.
	 */
	public static final String Sharefile = "sharefile.png";
	private Context mContext = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		mContext = this;
		
		LinearLayout linearLayout = (LinearLayout) findViewById(R.id.popupShare);
		// The listener only logs, but it makes the layout clickable. Taps inside the popup are
		// then consumed by the layout and never reach onTouchEvent, which would close the
		// activity.
		linearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i("onClick", "提示：点击窗口外部关闭窗口！");
			}
		});
		
		Button btnQQ = (Button) findViewById(R.id.btnQQ);
		btnQQ.setOnClickListener(this);
		Button btnQQSpace = (Button) findViewById(R.id.btnQQSpace);
		btnQQSpace.setOnClickListener(this);
		Button btnWeixin = (Button) findViewById(R.id.btnWeixin);
		btnWeixin.setOnClickListener(this);
		Button btnWeixinFriends = (Button) findViewById(R.id.btnWeixinFriends);
		btnWeixinFriends.setOnClickListener(this);
	}
	
    @Override  
    public boolean onTouchEvent(MotionEvent event) {  
    	// A touch that no view consumes, such as one outside the popup layout, lands here and
    	// closes the popup. Returning true marks the event as handled.
    	finish();
        return true;  
    }

	@Override
	public void onClick(View v) {
		Bitmap bm;
		switch (v.getId()) {
		case R.id.btnQQ:
			// The two QQ branches differ only in their text and in the final flag, which is false
			// here and true for the space button.
			ShareQQManager.qqShare(mContext, new OnShareListener(){
				@Override
				public void onSuccess() {
					Log.i("qqShare", "onSuccess");
				}
				@Override
				public void onFail() {
					Log.i("qqShare", "onFail");
				}
			}, 
			 "abcesfdsf",
			MyFactory.getApPath() + Sharefile,false);
			break;
		case R.id.btnQQSpace:
			ShareQQManager.qqShare(mContext, new OnShareListener(){
				@Override
				public void onSuccess() {
					Log.i("qqShare", "onSuccess");
				}
				@Override
				public void onFail() {
					Log.i("qqShare", "onFail");
				}
			}, 
			 "432543254654",
			MyFactory.getApPath() + Sharefile,true);
			break;
		case R.id.btnWeixin:
			// The WeChat manager takes a Bitmap rather than a path, so the file is decoded first.
			// decodeFile returns null for a missing or unreadable file, and the return then skips
			// finish().
			bm = BitmapFactory.decodeFile(MyFactory.getApPath() + Sharefile);
			if (null == bm) {
				Log.i("TAG", "Sharefile bitmap is :" + bm);
				return;
			}
			ShareWeiXinManager.wxShare(mContext, new OnShareListener(){
				@Override
				public void onSuccess() {
				}
				@Override
				public void onFail() {
					Tips.MyDialog.show(ShareActivity.this, 
							Tips.MyDialog.DIALOG_WeiXin_NotInstall, null);
				}
			}, 
			 "kkkkkkkk",
			bm,
			false);
			break;
		case R.id.btnWeixinFriends:
			Log.i("TAG", "btnWeixinFriends");
			bm = BitmapFactory.decodeFile(MyFactory.getApPath() + Sharefile);
			if (null == bm) {
				Log.i("TAG", "Sharefile bitmap is :" + bm);
				return;
			}
			ShareWeiXinManager.wxShare(mContext, new OnShareListener(){
				@Override
				public void onSuccess() {
					Log.i("TAG", "Sharefile onSuccess");
				}
				@Override
				public void onFail() {
					Log.i("TAG", "Sharefile onFail ");
					Tips.MyDialog.show(ShareActivity.this, 
							Tips.MyDialog.DIALOG_WeiXin_NotInstall, null);
				}
			}, 
			"xwxwxwxw cvcvcv",
			bm,
			true);
			break;
		default:
			break;
		}
		// Every branch that did not return reaches this line, including default. The share call
		// has already been issued, and its listener runs later.
		finish();
	}
}
