/*
 * Inspects the app's external cache directory for a downloaded APK. Both methods take the first
 * file ending in ".apk" in listing order. getFilePath returns that file's path or null;
 * getMaxApkVersion reports whether the file is an unfinished download or a build of this same
 * package. A lazily created singleton holds the last context and path.
 */
package cn.dorvemex.feverenglish.update;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.Map;

public class UpdateApkCheck {
	private Context mCtx;
	private String mFilePath;
	private int mMaxVersion = 0;
	private DownLoadSavePrg mDownLoadSavePrg;
	
	public static UpdateApkCheck mUpdateApkCheck;	
	
	private UpdateApkCheck(){
		
	}
	public static UpdateApkCheck getInstance(){
		if(mUpdateApkCheck == null){
			synchronized (UpdateApkCheck.class) {
				if(mUpdateApkCheck == null){
					mUpdateApkCheck = new UpdateApkCheck();
				}
			}
		}
		return mUpdateApkCheck;
	}
	public String getFilePath(Context ctx){
		String path = null;
	    mCtx = ctx;
		//在里面过滤
		String sd = ctx.getExternalCacheDir()+"";         //内存卡路径
		File file=new File(sd);
		File[] files=file.listFiles();
		boolean flag = false;
		String apkName = null;
		if(null != files){
			int i = 0;
			for(i = 0; i < files.length; i++){
				apkName = files[i].getName();
				if(apkName.endsWith(".apk")){
					flag = true;
					break;
				}
			}
			if(flag){
				mFilePath = files[i].getAbsolutePath();
				path = mFilePath;
			}
		}
		return  path;
	}
	
	/**
	 * Returns 0 when there is no APK or it belongs to another package, -1 when DownLoadSavePrg
	 * still has a progress record for that file name and apkCode, and otherwise the archive's
	 * versionCode.
	 */
	public int getMaxApkVersion(Context ctx, int apkCode) throws Exception{
	      mMaxVersion = 0;
	      mCtx = ctx;
	      mDownLoadSavePrg = new DownLoadSavePrg(ctx);
		  //在里面过滤
		  String sd = ctx.getExternalCacheDir()+"";         //内存卡路径
          File file=new File(sd);
          File[] files=file.listFiles();
          boolean flag = false;
          String apkName = null;
          int i = 0;
          if(null != files){
        	  for(i = 0; i < files.length; i++){
        		  apkName = files[i].getName();
        		  if(apkName.endsWith(".apk")){
        			  flag = true;
        			  break;
        		  }
        	  }
        	  if(!flag){//没有apk的安装包
        		  return 0;
        	  }
          }else{
        	  return 0;
          }
          mFilePath = files[i].getAbsolutePath();
		  int newVersion = 0;
		  String oldPkgName = mCtx.getPackageName();
		  // The record is looked up by file name and by apkCode as text, the same name and version
		  // keys DownloadService writes under.
		  Map<Integer,Integer> maps = mDownLoadSavePrg.getData(apkName, apkCode + "");//获取accurate的已经下载的文件
		  if(maps.size()>0){
			  return -1;//有未下完的文件
		  }
		  PackageManager packageManager = mCtx.getPackageManager();
		  PackageInfo info = packageManager.getPackageArchiveInfo(mFilePath, PackageManager.GET_ACTIVITIES);
          if (null != info) {  
              ApplicationInfo appInfo = info.applicationInfo;  
              newVersion = info.versionCode;
              // apkName changes from file name to package name here; if the archive cannot be
              // parsed it keeps the file name and is compared as it is.
              apkName = appInfo.packageName;
          } 
          if (null == apkName){
			  return 0;
          }
		  // The package comparison ignores case.
		  if(apkName.equalsIgnoreCase(oldPkgName)){
			  mMaxVersion = newVersion;
			  return mMaxVersion;
	      }else{
		  	return 0;
	      }
	}
}
