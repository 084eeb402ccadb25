/*
 * Downloads an update APK over HTTP on the IntentService worker thread, resuming from a byte
 * offset saved through DownLoadSavePrg under the APK file name and version. onHandleIntent checks
 * connectivity, broadcasts a start action, restores or creates the offset record, and pre-sizes
 * the target file with getFileSize. It then streams a ranged GET into the file and reports each
 * whole-percent change to the notification, the record and an optional Messenger. On completion
 * the record is deleted and the installer is opened directly or offered through a notification;
 * failures are broadcast. All notifications share id 0, so each replaces the previous one.
 */
package cn.dorvemex.feverenglish.update;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadService extends IntentService {

    private static final String TAG = "DownloadService";
    private String mUrlStr;
    private String mApkName;
    private String mVersion;
    /**
     * Holds a single entry under key 1: the count of bytes already written to the file, which is
     * the value saved between runs.
     */
    private Map<Integer,Integer>mDownloadMap;
    private DownLoadSavePrg mDownLoadSavePrg;
    private NotificationManager mNotifyManager;
    private Notification.Builder mBuilder;
    /**
     * Length reported by the server, or 0 when it sent none.
     */
    private int mFileSize;
    private boolean mPopInstallActivity;
    private static final int BUFFER_SIZE = 10240;
    private static final String APK_MESSAGER= "msg" ;
    private static final int SUC_INSTALLAPP = 10;
    private static final int SUC_PRGVALUE = 5;
        public DownloadService() {
        super("DownloadService");
        Log.d(TAG, "DownloadService");
    }

    @SuppressWarnings("deprecation")
	@Override
    protected void onHandleIntent(Intent intent) {
        // State is rebuilt for each intent because one service instance can handle several queued
        // intents one after another.
        mDownloadMap = new ConcurrentHashMap<Integer, Integer>();
        mDownLoadSavePrg = new DownLoadSavePrg(getApplicationContext());
        mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mBuilder = new Notification.Builder(this);
        String appName = getString(getApplicationInfo().labelRes);
        int icon = getApplicationInfo().icon;
        mBuilder
        			.setContentTitle(appName).setSmallIcon(icon);
        // These extra keys must match the ones the dialog sets: "data" for the URL, "version_code"
        // and "popinstall".
        mUrlStr = intent.getStringExtra("data");
        mVersion = intent.getStringExtra("version_code");
        mPopInstallActivity = intent.getBooleanExtra("popinstall",false);//增加参数区分是否自动弹出更新界面
        Log.d(TAG, "[onHandleIntent] " + mUrlStr);
        //文件分段下载
        URL url;
        //判断网络是否可用
        if(!isNetworkAvailable(getApplicationContext())){
        	Log.d(TAG,"network is unvalid!");
    		sendDownloadError("网络连接失败!");
        	return;
        }
        sendDownloadStart();
        HttpURLConnection conn = null;
        InputStream is = null;
        RandomAccessFile fileOut = null;
        // The name is everything after the last slash, so ".../app-2.apk" gives "app-2.apk"; it
        // names both the cache file and the progress record.
        mApkName = mUrlStr.substring(mUrlStr.lastIndexOf("/") + 1, mUrlStr.length());
        try {
            url = new URL(mUrlStr);
            File cacheDir = StorageUtils.getCacheDirectory(this);
            File file = new File(cacheDir, mApkName);
            Map<Integer,Integer> maps = mDownLoadSavePrg.getData(mApkName, mVersion);
            // There are three cases: a saved record with the file present resumes at the saved
            // offset; a record without the file restarts at 0 and overwrites the record; no record
            // creates one at 0.
            if(maps.size()>0){
            	if(file.exists()){
            		mDownloadMap.clear();
            		mDownloadMap.put(1, maps.get(1));
            	}else{
            		mDownloadMap.clear();
            		mDownloadMap.put(1, 0);
            		mDownLoadSavePrg.update(mApkName,mVersion, mDownloadMap);
            	}
            }else{
            	mDownloadMap.clear();
            	mDownloadMap.put(1, 0);
            	mDownLoadSavePrg.save(mApkName,mVersion, mDownloadMap);
            }
            // This first request only learns the length and sizes the file, so the download itself
            // opens a second connection below.
            mFileSize = getFileSize(url, file);
            //获取上次下载的位置
    		int startPos = mDownloadMap.get(1);
    		int endPos = mFileSize;
        	conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);
            conn.setConnectTimeout(60000);//增加超时时间
            conn.setReadTimeout(60000);//超时时间可以自行设置
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");
            conn.setRequestProperty("Accept-Encoding", "identity");
            // With no known size (0) the range stays open-ended.
            conn.setRequestProperty("RANGE", "bytes=" + startPos + "-" + (endPos > 0 ? endPos : ""));
            conn.connect();
          long bytetotal = mFileSize;
          long bytesum = startPos;
          int byteread = 0;
          is = conn.getInputStream();
          // A server that ignores the range sends the whole file, which is written from the start.
          if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
              bytesum = 0;
          }
          fileOut = new RandomAccessFile(file, "rw");
          byte[] tmp = new byte[BUFFER_SIZE];
          int progress = 0;
          int oldProgress = 0;
          Bundle bundle = intent.getExtras();
          Messenger messenger = null;
          if(bundle != null){
        	  messenger = (Messenger)bundle.get(APK_MESSAGER);
          }
          // Seeking to the start offset keeps the bytes already on disk, and new bytes follow them
          // inside the pre-sized file.
          fileOut.seek(bytesum);
          while ((byteread = is.read(tmp)) != -1) {
              bytesum += byteread;
              fileOut.write(tmp, 0, byteread);
              // Progress is a whole percent of the known total: 1,010,240 of 2,000,000 bytes gives
              // 101,024,000 / 2,000,000 = 50. With no known size it stays 0.
              progress = bytetotal > 0 ? (int) (((bytesum * 100l) / bytetotal)) : 0;
              // Work runs only when the percentage changes, so the notification, the Messenger and
              // the saved offset are updated about a hundred times, not on every 10 KB read.
              if (progress != oldProgress) {
            	  if(messenger != null){
	                  Message message = Message.obtain();
	                  // Progress and the final install message use the same what code; receivers
	                  // tell them apart by arg1 (SUC_PRGVALUE or SUC_INSTALLAPP).
	                  message.what = -202;
	                  message.arg1 = SUC_PRGVALUE;
	                  message.arg2 = progress;
	                  messenger.send(message);
            	 }
                  updateProgress(progress);
          		  // The saved offset can trail the written bytes by up to one percent; a later
          		  // resume fetches again from there and rewrites the same positions.
          		  mDownloadMap.put(1, (int)bytesum);
          		  mDownLoadSavePrg.update(mApkName,mVersion, mDownloadMap);
                  Log.d(TAG, "downloadservice:" + progress);
              }
              oldProgress = progress;
          }
          // Deleting the record only after the stream ends marks the download as complete;
          // UpdateApkCheck treats a leftover record as an unfinished file.
          mDownLoadSavePrg.delete(mApkName, mVersion);
          //下载后是否弹出安装界面
          if(mPopInstallActivity){
        	  System.out.println("自动弹出安装界面");
        	  mNotifyManager.cancel(0);
              Intent installIntent = new Intent();              
              installIntent.setAction(Intent.ACTION_VIEW);              
              installIntent.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");             
              installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);             
              this.startActivity(installIntent);    
          }else{
	          mBuilder.setContentText("下载完成，点击安装").setProgress(0, 0, false);
	          Intent installAPKIntent = new Intent(android.content.Intent.ACTION_VIEW); 
	          // 赋予安装包相应的权限
	          String[] command = { "chmod", "644", file.toString() };    
	          ProcessBuilder builder = new ProcessBuilder(command);    
	          builder.start();
	          installAPKIntent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
	          // FLAG_UPDATE_CURRENT replaces the extras of any existing PendingIntent with request
	          // code 0, so the notification points at this file.
	          PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, installAPKIntent,PendingIntent.FLAG_UPDATE_CURRENT);
	          mBuilder.setContentIntent(pendingIntent);
	          Notification noti = mBuilder.getNotification();
	          // FLAG_AUTO_CANCEL removes the notification when the user taps it.
	          noti.flags = Notification.FLAG_AUTO_CANCEL;
	          mNotifyManager.notify(0, noti);
          }
          // The end broadcast is sent in both install modes and carries the absolute path under
          // "downloadFilePath".
          sendDownloadEnd(file.getAbsolutePath());
          System.out.println("apk 保存路径：" + file.getAbsolutePath());
          if(messenger != null){
              Message message = Message.obtain();
              message.what = -202;
              message.arg1 = SUC_INSTALLAPP;
              messenger.send(message);
          }
        } catch (Exception e){
        	//下载发生异常
        	if(e instanceof SocketException){
        		sendDownloadError("网络连接失败!");
        		showNotification("网络连接失败!","下载失败，请连接网络后重试!");
        	}else if(e instanceof SocketTimeoutException){
        		sendDownloadError("网络连接不稳定!");
        		showNotification("网络连接不稳定!","网络连接超时，请重试!");
        	}else{
	            Log.e(TAG, "download apk file error " + e);
	        	sendDownloadError(e.getMessage());
		        e.printStackTrace();
        	}
        }
		finally{
			// Each close has its own try, so a failure closing the file still lets the stream
			// close and the connection disconnect.
			try{
	          	if (fileOut != null) {
	          		fileOut.close();
	          		}
	              } catch (IOException e) {
	            	  e.printStackTrace();
			}  
		    try{
		        if(is != null){
		            is.close();
	            }
	       } catch (IOException e) {
	    	   e.printStackTrace();
		  }
	      if(conn != null){
		     conn.disconnect();
	     }
		}
    }

    /**
     * Opens a separate GET only to read Content-Length, then sets the local file to that length (0
     * when the server reports -1). This also creates the file if it is missing, and the same
     * length is returned.
     */
    private int getFileSize(URL url, File file) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setDoOutput(false);
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        conn.setRequestProperty("Connection", "Keep-Alive");
        conn.setRequestProperty("Charset", "UTF-8");
        conn.setRequestProperty("Accept-Encoding", "identity");
        conn.connect();
        int fileSize = conn.getContentLength();
        RandomAccessFile fileOut = null;
        fileOut = new RandomAccessFile(file, "rw");
        if(fileSize==-1)
        {
          fileSize = 0;
        }
        fileOut.setLength(fileSize);
        fileOut.close();
        conn.disconnect();
        return fileSize;
    }
    
    private void updateProgress(int progress) {
        // For example, 50 gives "正在下载:50%", shown with a determinate bar out of 100 and a content
        // intent built from an empty Intent.
        String strProgress = String.format("正在下载:%1$d%%", progress);
        mBuilder.setContentText(strProgress).setProgress(100, progress, false);
        PendingIntent pendingintent = PendingIntent.getActivity(this, 0, new Intent(),PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder.setContentIntent(pendingintent);
        mNotifyManager.notify(0, mBuilder.getNotification());
      }
    /**
     * 显示通知栏
     * @param title
     * @param content
     */
    @SuppressWarnings("deprecation")
	public void showNotification(String title,String content){
    	// Tapping re-runs this service with the same URL and version. popinstall is not passed, so
    	// a retry started here ends with the completion notification rather than opening the
    	// installer.
    	Intent myIntent = new Intent(getApplicationContext(),DownloadService.class);
    	myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);    
        myIntent.putExtra("data", mUrlStr);
        if(mVersion != null){
        	myIntent.putExtra("version_code",mVersion);
        }
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 0, myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        int icon = getApplicationContext().getApplicationInfo().icon;
        Notification noti = new Notification.Builder(getApplicationContext())              //初始化
        .setTicker(title)//状态栏文字
        .setContentTitle(title)//标题
        .setContentText(content)//内容文字
        .setSmallIcon(icon)//图标
        .setContentIntent(pendingIntent)
        .getNotification();
        noti.flags = Notification.FLAG_AUTO_CANCEL;
        NotificationManager notificationManager = (NotificationManager)getApplicationContext().getSystemService(
                Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0, noti);
    }
    
    /**
     * 判断网络是否可用
     * @param context
     * @return
     */
    public boolean isNetworkAvailable(Context context) {
 	   // Returns true only when a ConnectivityManager exists and its active network reports
 	   // connected.
 	   boolean connected = false;
 	   ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
 	      Context.CONNECTIVITY_SERVICE);
 	   if (cm != null) {
 	       NetworkInfo info = cm.getActiveNetworkInfo();
 	       if (info != null) {
 	           connected = info.isConnected();
 	       }
 	   }
 	   return connected;
 	}
    
    private void sendDownloadError(String msg){
    	// Listeners match on these action strings; the error broadcast carries its text under
    	// "downloadErrorMessage".
    	Intent intent = new Intent();
		intent.putExtra("downloadErrorMessage", msg);
		intent.setAction("com.dream.feverenglish.update.download_exception_action");
		this.sendBroadcast(intent);
    	}
    
    private void sendDownloadStart(){
    	Intent intent = new Intent();
		intent.setAction("com.dream.feverenglish.update.download_start_action");
		this.sendBroadcast(intent);
    }
    
    private void sendDownloadEnd(String filePath){
    	Intent intent = new Intent();
    	intent.putExtra("downloadFilePath",filePath);
		intent.setAction("com.dream.feverenglish.update.download_end_action");
		this.sendBroadcast(intent);
    }
}
