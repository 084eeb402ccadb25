/*
 * Shows the learning-tool layout, and tapping the back view closes the screen; onCreate sets no
 * other behavior in this code.
 */
package cn.dorvemex.feverenglish.myinfo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import cn.dorvemex.feverenglish.R;

/*
 * 学习工具
 */
public class ToolActivity extends Activity
{
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tool);

        // The back view only calls finish, returning to the previous activity.
        View viewEsc = this.findViewById(R.id.tvBack);
        viewEsc.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

}
