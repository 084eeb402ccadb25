/*
 * Keeps a process-wide singleton that decides whether to check for updates, using the "dltimes"
 * preferences to store the last check time in seconds and a forced-update version code. needCheck
 * returns 1 when the installed version is below a stored forced version, 2 when the check interval
 * has passed (it also records the current time), and 0 otherwise. addForceUpdateInfo stores the
 * forced version.
 */
package cn.dorvemex.feverenglish.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * description:用于记录更新时间和强制更新的版本号
 *
 */
public class TimesSharedPreferences {
    private static TimesSharedPreferences mTsp;
    private Context mContext = null;
    private int mDistance;
    private SharedPreferences mPreferences;
    private SharedPreferences.Editor mEditor;
    
    private TimesSharedPreferences(Context context, int distanceTime){
        mContext = context;
        // The interval arrives in hours and is kept in seconds, so 24 becomes 86400.
        mDistance = distanceTime * 3600;
    }
    
    /**
     * Only the first call creates the instance; later calls return it and ignore their context and
     * distanceTime.
     */
    protected static TimesSharedPreferences getInstance(Context context, int distanceTime){
    	if(mTsp == null) {
            synchronized(TimesSharedPreferences.class) {
                if(mTsp == null) {
                	mTsp = new TimesSharedPreferences(context, distanceTime);
                }
            }
    	}
    	return mTsp;
    }
    
    protected static TimesSharedPreferences getInstance(Context context){
    	if(mTsp == null) {
            synchronized(TimesSharedPreferences.class) {
                if(mTsp == null) {
                	mTsp = new TimesSharedPreferences(context, 0);
                }
            }
    	}
    	return mTsp;
    }

    protected int needCheck(){
    	int result = 0;//不需要检测更新
        // Both methods open the preferences lazily on first use.
        if(mPreferences == null){
            mPreferences = mContext.getSharedPreferences("dltimes", Context.MODE_PRIVATE);
            mEditor = mPreferences.edit();
        }
        int localCode = 0;
        try {
            localCode = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        //获取强制更新的版本号
        int forceCode = mPreferences.getInt("force_version", 0);
        Log.i("needCheck", "localCode=" + localCode + ", forceCode=" + forceCode);
        // A zero on either side means unknown or unset, so no forced update is reported.
        if(localCode != 0 && forceCode != 0 && localCode < forceCode){//当前版本号小于强制更新的版本号，则强制更新
        	result = 1;//强制更新
        }else{
            long time = mPreferences.getLong("time", 0);
            long curTime = System.currentTimeMillis()/1000;
            // With 86400, a last time of 1000 and a current time of 90000 differ by 89000, which
            // is more than 86400, so 2 is returned and 90000 is stored. An interval of 0 always
            // yields 2.
            if(mDistance == 0 || curTime - time > mDistance){
            	mEditor.putLong("time", curTime);
                mEditor.commit();
        		result = 2;//普通更新
            }
        }
        return result;
    }

    /**
     * 添加强制更新的版本信息
     * @param versionCode //版本号
     * @return
     */
    protected boolean addForceUpdateInfo(int versionCode){
        if(mPreferences == null){
            mPreferences = mContext.getSharedPreferences("dltimes", Context.MODE_PRIVATE);
            mEditor = mPreferences.edit();
        }
        mEditor.putInt("force_version", versionCode);
        mEditor.commit();
        return true;
    }  
}
