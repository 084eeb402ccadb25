/*
 * Settings screen that wires each row to an action. Logout goes through UsersUtil and then closes
 * the screen; phone binding and password reset also go through UsersUtil. Another row opens the
 * app's store page, and one more runs a manual update check through UpdateChecker. mUpdating makes
 * the update row ignore taps while it is set; it is cleared by the check's onError and onCancel
 * callbacks and by the download's onError and onEnd callbacks. The installed version name, read by
 * getVersion, is shown in two views.
 */
package cn.dorvemex.feverenglish.myinfo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorvemex.feverenglish.R;
import cn.dorvemex.feverenglish.tips.Tips.MyProgress;
import cn.dorvemex.feverenglish.tips.Tips.MyToast;
import cn.dorvemex.feverenglish.update.UpdateChecker;
import cn.dorvemex.feverenglish.update.UpdateListener.OnCheckListener;
import cn.dorvemex.feverenglish.update.UpdateListener.OnDownloadListener;
import cn.dorvemex.feverenglish.user.UsersUtil;

public class SettingActivity extends Activity
{
    /**
     * Kept so code inside listener classes, where this is the listener, can pass the activity to
     * MyProgress.show.
     */
    private Context mContext = null;
    /**
     * Set when an update check starts and cleared only from the UpdateChecker callbacks below.
     */
    private boolean     mUpdating = false;
    /**
     * Bottom label that shows the app name followed by the version text.
     */
    private TextView    mTvVersion = null;
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        mContext = this;

        View viewEsc = this.findViewById(R.id.tvBack);
        viewEsc.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        Button btnLogout = (Button) this.findViewById(R.id.btnLogout);
        btnLogout.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Logs out using the application context, then closes this screen.
                UsersUtil.logout(getApplicationContext());
                finish();
            }
        });

        View layoutPhone = this.findViewById(R.id.layoutPhone);
        layoutPhone.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                UsersUtil.bindPhoneNumber(getApplicationContext());
            }
        });
        TextView tvPhone = (TextView) this.findViewById(R.id.tvPhoneNum);
        // The phone number is read once here, when the screen is created.
        tvPhone.setText(UsersUtil.getPhoneNumber(this));

        View layoutPassword = this.findViewById(R.id.layoutPassword);
        layoutPassword.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                UsersUtil.resetPassword(getApplicationContext());
            }
        });

        View layoutAdvise = this.findViewById(R.id.layoutAdvise);
        layoutAdvise.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showAdvise();
            }
        });
        // This local view is captured by the check listener, which replaces the version text with
        // the check result.
        TextView tvVersion = (TextView) this.findViewById(R.id.tvVersion);
        tvVersion.setText(getVersion());
        View layoutUpdate = this.findViewById(R.id.layoutUpdate);
        layoutUpdate.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // While a check or download is in progress, further taps do nothing.
                if (!mUpdating)
                {
                    mUpdating = true;
                    // Closed again in the check listener's onError or onEnd.
                    MyProgress.show(mContext);
                    // Both listeners are set through static setters on UpdateChecker before
                    // clickUpdateCheck runs, so callbacks for this check reach this screen.
                    UpdateChecker.setOnCheckListener(new OnCheckListener()
                    {
                        public void onStart()
                        {

                        }

                        public void onError(String e)
                        {
                            mUpdating = false;
                            MyProgress.close();
                            Toast.makeText(SettingActivity.this, e, Toast.LENGTH_SHORT).show();
                        }

                        public void onEnd(boolean haveUpdate)
                        {
                        	MyProgress.close();
                            // No update shows an up-to-date message; otherwise the text becomes
                            // "最新版 V" plus UpdateChecker's version name.
                            if(!haveUpdate)
                            {
                                tvVersion.setText("已是最新版本");
                            }
                            else
                            {
                                tvVersion.setText("最新版 V"+UpdateChecker.getVersionName());
                            }
                        }

                        public void onCancel()
                        {
                            mUpdating = false;
                        }
                    });
                    UpdateChecker.setOnDownloadListener(new OnDownloadListener()
                    {
                        public void onStart()
                        {

                        }

                        public void onError(String e)
                        {
                            mUpdating = false;
                            Toast.makeText(SettingActivity.this, e, Toast.LENGTH_SHORT).show();
                        }

                        public void onEnd(String fileName)
                        {
                            mUpdating = false;
                        }
                    });
                    UpdateChecker.setPopInstallActivity(true);
                    UpdateChecker.clickUpdateCheck(SettingActivity.this);
                }
            }
        });
        
        mTvVersion = (TextView) findViewById(R.id.viewVersion);
        // If getVersion failed and returned an empty string, only the app name is shown.
        mTvVersion.setText("发烧英语"+getVersion());
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    private void showAdvise()
    {
        Uri uri;
        try
        {
            // The market scheme with this package name opens the store listing; NEW_TASK is added
            // to the intent before launch.
            uri = Uri.parse("market://details?id=" + getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException e)
        {
        	Log.v("SettingActivity", "没有相关的商城软件");
        	MyToast.show(this, MyToast.MSG_NO_APPSTORE);
        } catch (Exception e)
        {
            MyToast.show(this, MyToast.MSG_NO_APPSTORE);
            e.printStackTrace();
        }
    }
    
    /**
     * Returns "V" plus the installed versionName, e.g. "1.2" gives "V1.2", or an empty string if
     * the package lookup throws.
     */
    private String getVersion()
    {
        String version = "";
        try
        {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            version = "V"+info.versionName;
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return version;
    }
}
