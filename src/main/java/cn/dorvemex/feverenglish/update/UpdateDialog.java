/*
 * Shows the "new version" dialog built from fragment arguments. On confirm it starts
 * DownloadService with the URL, version code and popinstall flag that the service reads. Declining
 * broadcasts a cancel action and, when force_update is set, ends the process with System.exit(0).
 * Arguments must be set before the dialog is created, because every field is read from them.
 */
package cn.dorvemex.feverenglish.update;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.dorvemex.feverenglish.R;

public class UpdateDialog extends DialogFragment {
	private Context mContext;
	private String content = null;
	private String downloadUrl = null;
	private boolean isForceUpdate = false;
	private boolean mPopInstallActivity = false;//下载后自动弹出安装界面
	private String mApkVersionCode = null;
	private String mApkVersionName = null;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mContext = getActivity();
		
		//增加自定义view ,这里就可以取到了
		 LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 View view = inflater.inflate(R.layout.update_dialog_content_layout, null);
		 TextView updateVersion = (TextView)view.findViewById(R.id.update_version_tv);
		 TextView updateContent = (TextView)view.findViewById(R.id.update_content_tv);
		 content = getArguments().getString("update_info");
		 downloadUrl = getArguments().getString("data");
		 isForceUpdate = getArguments().getBoolean("force_update",false);//默认是不用强制更新
		 mPopInstallActivity = getArguments().getBoolean("popinstall");
		 mApkVersionCode = getArguments().getString("version_code");
		 mApkVersionName = getArguments().getString("version_name");
		 // The version name is shown with a "V" prefix, so "2.1" displays as "V2.1".
		 updateVersion.setText("V"+mApkVersionName);
		 updateContent.setText(content);
		 UpdateCustomDialog.Builder builder=new UpdateCustomDialog.Builder(getActivity());
		 builder.setTitle("发现新版本").setContentView(view)
		        .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
		                   // 确定按钮
		                   public void onClick(DialogInterface dialog, int which) {
		                	   System.out.println("开始下载");
		                	   goToDownload();
		                	   System.out.println("执行完毕");
		                	   dismiss();
		                   }
		        })
		       .setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
		                    // 取消按钮
		                    public void onClick(DialogInterface dialog, int which) {
		                    	// The cancel broadcast is sent in both cases; with force_update
		                    	// the process is then ended, so the current version does not keep
		                    	// running.
		                    	sendCancelBroadcast();//设置点击取消回调监听事件
		                        if(isForceUpdate)
		                        		System.exit(0);//结束程序
		                        dismiss();
		            }
		        });
	return builder.create();
    }
	
    private void sendCancelBroadcast(){
		Intent intent = new Intent();
		intent.setAction("com.dream.feverenglish.update.check_cancel_action");
		getActivity().sendBroadcast(intent);
    }
    
    private void goToDownload(){
    	// No Messenger is added under "msg", so a download started here reports progress only
    	// through its notification and broadcasts.
    	Intent intent = new Intent(getActivity().getApplicationContext(),DownloadService.class);
    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);    
    	System.out.println("downloadUrl："+downloadUrl);
        intent.putExtra("data", downloadUrl);
        if(mApkVersionCode != null){
        	intent.putExtra("version_code",mApkVersionCode);
        }
        // popinstall decides whether DownloadService opens the installer itself when done or
        // leaves a notification to tap.
        intent.putExtra("popinstall",mPopInstallActivity);
        getActivity().startService(intent);//启动服务下载或者安装apk
	}
}
