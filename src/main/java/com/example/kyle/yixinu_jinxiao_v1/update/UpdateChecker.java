/*
 * Reads a cached newer version code, download link, file name and force flag from ACache, compares
 * the code with the installed versionCode, and then shows an optional update dialog, a forced
 * update dialog or a toast. Both dialogs open the cached link in a browser rather than downloading
 * anything. If the user picks "later" in the forced dialog, the process exits. getUpdateStatus
 * fills updateInfo, which the dialogs and installApk read afterwards, so it must run before them.
 * A main-thread handler either refreshes the progress bar or installs an APK from downloadDir,
 * depending on the message code.
 */
package com.example.kyle.yixinu_jinxiao_v1.update;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.example.kyle.yixinu_jinxiao_v1.utils.ACache;

import java.io.File;
import java.util.HashMap;

public class UpdateChecker {

    private Context context;
    private ProgressBar progressBar;
    private String downloadDir;
    private int progress;
    private boolean isDownloading = false;

    /**
     * Holds only the "url" and "name" keys, both written by getUpdateStatus on every call and
     * possibly null when the cache lacks them.
     */
    HashMap<String, String> updateInfo;

    /**
     * A Handler built without a Looper binds to the thread that constructs this object. Message 1
     * copies the progress field into progressBar, and message 2 triggers installApk.
     */
    @SuppressLint("HandlerLeak")
    private Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    progressBar.setProgress(progress);
                    break;
                case 2:
                    installApk();
                    break;
            }
        }
    };

    public UpdateChecker(Context context) {
        this.context = context;
        updateInfo = new HashMap<String,String>();
    }
    /**
     * Queries the fixed package name and returns 0 when it is not found, so any positive cached
     * version then counts as newer.
     */
    private int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            // 获取软件版本号，对应AndroidManifest.xml下android:versionCode
            versionCode = context.getPackageManager().
                    getPackageInfo("com.example.kyle.yixinu_jinxiao_v1", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    private void showForceUpdateDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("软件更新");
        builder.setMessage("检测到新版本，立即更新吗?(更新请确认处于WIFI环境)");
        builder.setPositiveButton("现在更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                //打开浏览器，跳转到下载页面，不下载apk
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse(updateInfo.get("url"));
                intent.setData(content_url);
                context.startActivity(intent);
            }
        });
        builder.setNegativeButton("稍后更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Declining a forced update ends the whole process, so the old version cannot keep
                // running.
                System.exit(0);
            }
        });
        AlertDialog noticeDialog = builder.create();
        noticeDialog.show();
    }

    private void showUpdateDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("软件更新");
        builder.setMessage("检测到新版本，立即更新吗?(更新请确认处于WIFI环境)");
        builder.setPositiveButton("现在更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                //打开浏览器，跳转到下载页面，不下载apk
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse(updateInfo.get("url"));
                intent.setData(content_url);
                context.startActivity(intent);
            }
        });
        builder.setNegativeButton("稍后更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog noticeDialog = builder.create();
        noticeDialog.show();
    }
    /*
     * 安装apk
     */
    private void installApk(){
        // The file is expected at downloadDir/name from updateInfo. If it does not exist, the
        // method returns quietly and no installer opens.
        File apkfile = new File(downloadDir,updateInfo.get("name"));
        if (!apkfile.exists()) {
            return;
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        if(Build.VERSION.SDK_INT>=24) {
            Uri uri = FileProvider.getUriForFile(context, "com.mydomain.fileprovider", apkfile);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // 执行的数据类型
            i.setDataAndType(uri, "application/vnd.android.package-archive");
        }else{
            i.setDataAndType(Uri.fromFile(apkfile),
                    "application/vnd.android.package-archive");
        }
        context.startActivity(i);
    }

    /**
     * 0-本地最新无需更新，1-服务器上有新版本，2-版本在服务器上已被强制更新
     * */
    public int getUpdateStatus(){
        //本地版本号
        int local_version = getVersionCode(context);
        // Every cached value read below may be null if it was never stored or has expired.
        ACache aCache = ACache.get(context);

        String new_version_code = aCache.getAsString("appupdate_version");
        //读取缓存的新版本更新信息
        String appupdate_url = aCache.getAsString("appupdate_url");
        String appupdate_name = aCache.getAsString("appupdate_name");
        String appupdate_forceupdate = aCache.getAsString("appupdate_force");
        //本地存需要更新链接名之类信息
        updateInfo.put("url", appupdate_url);
        updateInfo.put("name", appupdate_name);
        // A missing version stays 0, which never exceeds a non-negative local code, so the result
        // is 0. A non-numeric cached value throws NumberFormatException out of this method.
        float new_version_code_number = 0;
        if(new_version_code != null) {
            new_version_code_number = Float.parseFloat(new_version_code);
        }
        //若新版本号大于当前版本号则提示更新
        if(new_version_code_number > local_version && "true".equals(appupdate_forceupdate)){
            return 2;
        }else if(new_version_code_number > local_version){
            return 1;
        }else {
            return 0;
        }

    }

    /**
     * 根据更新状态弹出对话框：
     * 有新版本则弹出更新询问框，强制更新则弹出强制更新框，
     * 已是最新版本且reminder为true时提示已是最新
     */
    public void checkUpdate(boolean reminder){
        // getUpdateStatus may run twice here, re-reading the cache each time before the forced
        // case is tested.
        if(getUpdateStatus() == 1){
            showUpdateDialog();
        }else if(getUpdateStatus() == 2){
            showForceUpdateDialog();
        }else if(reminder){
            Toast.makeText(context,"已经是最新版本",Toast.LENGTH_LONG).show();
        }

    }

}
