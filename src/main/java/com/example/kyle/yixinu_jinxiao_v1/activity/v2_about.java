/*
 * Shows the about screen: the app's version name after a fixed title, and a spacer sized to the
 * full display width and half its height.
 */
package com.example.kyle.yixinu_jinxiao_v1.activity;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.example.kyle.yixinu_jinxiao_v1.R;

public class v2_about extends AppCompatActivity{


    /**
     * 获取当前应用的版本号
     */

    public String getVersionName(Context context){
        //PackageManager管理所有的apk安装包
        //获取全局的PackageManager
        PackageManager pm = context.getPackageManager();
        // Returns the installed package's versionName, or an empty string when the package lookup
        // throws.
        String versionName = "";
        //获取当前类的包名的apk安装包
        //获取指定包名的安装包
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_v2_about);
        String ver = getVersionName(this);
        TextView about_version = (TextView) findViewById(R.id.textView45);

        about_version.setText("异新快销 " + ver);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // E.g. a 1080 by 1920 display gives the spacer 1080 by 960 pixels. The half height is also
        // logged.
        int w = windowManager.getDefaultDisplay().getWidth();
        int h = windowManager.getDefaultDisplay().getHeight()/2;
        Log.i("yixinu", Integer.toString(h));

        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(w, h);
        Space about_space = (Space) findViewById(R.id.about_space1);
        about_space.setLayoutParams(ll);
    }
}
