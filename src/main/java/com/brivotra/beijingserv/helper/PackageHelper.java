/*
 * Drives the download, install, open, update and uninstall cycle of catalogue apps, keyed by an
 * app id looked up in CzzApplication.manager. getAppStatus works out where an app stands from the
 * installed check, its need-update flag and the cached APK. initDownloadBtns then has one of the
 * changeBtnTo* methods restyle the shared TextView and bind a click action. Each action rebinds
 * the button as it moves on, so one button goes from download to install to open. Progress reaches
 * list rows through application handlers, and pages learn of changes from the "App_Fresh_All_Data"
 * broadcast.
 */
package com.brivotra.beijingserv.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.cl.yjjc.CacheIndexTable;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.task.Priority;
import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.models.CzzApp;
import com.brivotra.beijingserv.models.CzzAppList;
import com.brivotra.beijingserv.util.AppRunInfo;
import com.brivotra.beijingserv.util.DateTimeUtils;
import com.brivotra.beijingserv.util.NetworkUtils;
import com.brivotra.beijingserv.util.ToastUtils;

import java.io.File;

public class PackageHelper {
    /**
     * Status codes returned by getAppStatus and switched on in initDownloadBtns; download is 1 so
     * it can serve as the fallback value.
     */
    public static final int APP_STATUS_DOWNLOAD = 1;
    public static final int APP_STATUS_INSTALL = 2;
    public static final int APP_STATUS_OPEN = 3;
    public static final int APP_STATUS_UPDATE = 4;

    /**
     * Extra key under which the refresh broadcast carries the caller's page name.
     */
    public static final String PAGE_NAME = "package_name";
    /**
     * Caller-side priority levels; getParamsByPriority maps them to xUtils Priority values.
     */
    public static final int Priority_low = 1;
    public static final int Priority_normal = 2;
    public static final int Priority_high = 3;

    /**
     * 下载
     * */
    @SuppressWarnings("all")
    public static void download(final Context context, final int app_id, final TextView button, final String pageName){
         // Looked up once up front; the download callbacks keep using this snapshot for names and
         // size.
         final CzzApp czzApp = CzzApplication.manager.selectOneApp(app_id);
        try{
            if(czzApp == null){
                ToastUtils.showToast(context, "应用已经不存在了");
            }else if(!NetworkUtils.isNetworkAvailable(context)){
                ToastUtils.showToast(context,"没有网络，无法获取信息");
            }else{
                //正确下载
                final CacheIndexTable ci = new CacheIndexTable();
                ci.setWebURL(czzApp.getAttachment());
                // Reuses the save path already indexed for this attachment URL; otherwise a path
                // is built from the app id and indexed before the transfer starts.
                String apkPath = CzzApplication.cacheFile.searchFileSaveURL(ci);
                //下载网址对应的apk地址
                if(TextUtils.isEmpty(apkPath)){
                    // Same naming scheme that install rebuilds from the id, so install finds the
                    // file without the cache index.
                    apkPath = AppRunInfo.APP_APK_PATH+"app_"+czzApp.getAppID()+".apk";
                    ci.setFileSaveURL(apkPath);
                    CzzApplication.cacheFile.insertIndex(ci);
                }else{
                    ci.setFileSaveURL(apkPath);
                }
                // Any old file is removed first, so the resuming download below starts from zero
                // instead of appending to a stale or partial file. Failures here are ignored.
                try{
                    File file = new File(apkPath);
                    if(file.exists()){
                        file.delete();
                    }
                }catch(Exception ex){}
                // Marks the record with 1 before anything runs; the end callbacks call resetOne
                // without it. changeBtnToDown and changeBtnToUpdate treat a down flag of 1 as in
                // progress.
                CzzApplication.manager.resetOne(app_id, 1);
                if(czzApp.isNeedUpdate()){
                    ToastUtils.showToast(context, "等待更新中，请稍后...", czzApp.getAppName());
                    ImageHelper.change(button, CzzApp.FLAG_UPDATING);
                }else{
                    ToastUtils.showToast(context, "等待下载中，请稍后...", czzApp.getAppName());
                    ImageHelper.change(button, CzzApp.FLAG_DOWNLOADING);
                }
                //获取一个广播
                final Intent in = new Intent("App_Fresh_All_Data");
                in.putExtra(PAGE_NAME, pageName);
                context.sendBroadcast(in);
                //开始下载
                final Integer position = (Integer)button.getTag(R.id.app_list_position);
                final Integer type = (Integer)button.getTag(R.id.app_type);
                // In xUtils the two booleans are autoResume (true) and autoRename (false), so the
                // file is written to exactly the indexed path. Low priority maps to BG_LOW.
                CzzApplication.httpDownload.download(HttpRequest.HttpMethod.GET, ci.getWebURL(), ci.getFileSaveURL(), getParamsByPriority(Priority_low), true, false, new RequestCallBack<File>() {
                    @Override
                    public void onSuccess(ResponseInfo<File> responseInfo) {
                        ToastUtils.showToast(context, "下载成功!", czzApp.getAppName());
                        // Called without a flag, as in both failure callbacks, once the transfer
                        // ends.
                        CzzApplication.manager.resetOne(app_id);
                        //下载完际，安装
                        changeBtnToInstall(context, app_id, button, pageName);
                        context.sendBroadcast(in);
                        //更新缓存时间
                        try{
                            ci.setCacheTime(DateTimeUtils.getNowTime());
                            // File length is narrowed to int, so the stored size only holds files
                            // under 2 GB.
                            ci.setFileSize((int)responseInfo.result.length());
                            // Inserts the index when the row is missing, so the entry exists even
                            // after the earlier lookup matched.
                            if(CzzApplication.cacheFile.searchIndex(ci) != null){
                                CzzApplication.cacheFile.updateIndex(ci);
                            }else{
                                CzzApplication.cacheFile.insertIndex(ci);
                            }
                            //读取包名
                            AppPackageHelper.readApkFile(context,ci.getFileSaveURL(), app_id);
                            //立即开始安装
                            install(context, app_id,button, pageName);
                        }catch(Exception ex){ex.printStackTrace();}
                    }
                    @Override
                    public void onStart() {
                        ToastUtils.showToast(context, "开始下载...", czzApp.getAppName());
                    }
                    @Override
                    public void onCancelled() {
                        //删除安装文件
                        ToastUtils.showToast(context, "下载等待时间过长,请重新下载!", czzApp.getAppName());
                        // Cancel and failure clean up the same way: drop the partial APK, reset
                        // the record and rebind a download button.
                        AppPackageHelper.delApkFile(app_id);
                        CzzApplication.manager.resetOne(app_id);
                        ImageHelper.change(button);
                        changeBtnToDown(context, app_id, button, pageName);
                        context.sendBroadcast(in);
                    }
                    @Override
                    public void onFailure(HttpException error, String msg) {
                        ToastUtils.showToast(context, "下载等待时间过长,请重新下载!", czzApp.getAppName());
                        AppPackageHelper.delApkFile(app_id);
                        CzzApplication.manager.resetOne(app_id);
                        ImageHelper.change(button);
                        changeBtnToDown(context, app_id, button, pageName);
                        context.sendBroadcast(in);
                    }
                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {
                        //详情页的按钮不带列表类型和行，未给typeId的详情页也没有handler：没有进度可显示
                        if(type == null || position == null || ((CzzApplication)context.getApplicationContext()).getHandler(type) == null){
                            return;
                        }
                        Message message = new Message();
                        message.what = type;
                        message.arg1 = position;//第几行
                        // arg2 is the percentage from getShowProcess, reckoned against the
                        // catalogue size instead of total; arg1 is the list row.
                        message.arg2 = CzzApp.getShowProcess(current, czzApp.getSize());//获取当前下载百分比
                        ((CzzApplication)context.getApplicationContext()).getHandler(message.what).sendMessage(message);
                    }
                });
                // The counter request goes out as soon as the download is queued, whether or not
                // it later succeeds.
                addCount(context, czzApp.getAppID());//下载次数 +1
            }
        }catch(Exception ex){}
    }
    
    /**
     * 安装
     * */
    public static void install(Context context, int id, TextView button, String pageName) {
        // The path is always rebuilt from the id, not read from the cache index as in download.
        String filePath = AppRunInfo.APP_APK_PATH+"app_"+id+".apk";
        if(TextUtils.isEmpty(filePath)){
            ToastUtils.showToast(context,"apk文件未找到");
            changeBtnToDown(context, id, button, pageName);
        }else if(!ImageHelper.isExist(filePath)){
            ToastUtils.showToast(context,"apk文件不存在");
            changeBtnToDown(context, id, button, pageName);
        }else if(!isDownload(context, id)){
            ToastUtils.showToast(context,"您未下载完全或下载的不是apk文件，请重新下载");
            AppPackageHelper.delApkFile(id);
            changeBtnToDown(context, id, button, pageName);
        }else if(AppPackageHelper.isInstalled(context, id)){
            ToastUtils.showToast(context,"apk文件已经安装");
            changeBtnToOpen(context, id, button, pageName);
        }else{
            try{
                // Hands the file URI to the system package installer; FLAG_ACTIVITY_NEW_TASK lets
                // a non-activity context start it. Any exception is dropped silently.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive");
                context.startActivity(intent);
            }catch(Exception ex){
            }
        }
    }

    /**
     * 打开
     * */
    public static void open(Context context, int id, TextView button, String pageName){
        // A missing package flips the button to install instead of failing, so the next tap tries
        // the APK.
        if(!AppPackageHelper.isInstalled(context, id)){
            ToastUtils.showToast(context,"apk文件未安装");
            changeBtnToInstall(context, id, button, pageName);
        }else{
            try{
                AppPackageHelper.startApp(context, id);
            }catch(Exception ex){
            }
        }
    }

    /**
     * 更新
     * */
    public static void update(Context context,int id, TextView button, String pageName){
        // Picks the first step that still applies: restyle when no update is pending, open when
        // the app is already installed, download when the cached APK is missing or stale,
        // otherwise install it.
        try{
            final CzzApp czzApp = CzzApplication.manager.selectOneApp(id);
            if(czzApp == null){
                ToastUtils.showToast(context, "应用已经不存在了");
            }else if(!czzApp.isNeedUpdate()){
                initDownloadBtns(context, id, button, pageName);
            }else if(AppPackageHelper.isInstalled(context, id)){
                ToastUtils.showToast(context,"已经是最新版本",czzApp.getAppName());
                //安装按钮点击事件
                changeBtnToOpen(context, id, button, pageName);
                // Clears and stores the flag so later status checks stop reporting an update.
                czzApp.setNeedUpdate(false);
                CzzApplication.manager.update(czzApp);
            }else if(!isDownload(context, id)){
                download(context, id, button, pageName);
            }else{
                install(context, id, button, pageName);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * 卸载应用软件
     * */
    public static void unInstalled(Context context,int id){
        // The stored package name decides whether uninstalling is possible; an empty name counts
        // as not installed.
        CzzApp czzApp = CzzApplication.manager.selectOneApp(id);
        if(czzApp == null){
            ToastUtils.showToast(context, "应用已经不存在了");
        }else if(TextUtils.isEmpty(czzApp.getPackageName())){
            ToastUtils.showToast(context, "应用未安装");
        }else{//删除安装包
            try{
                String filePath = CzzApplication.cacheFile.getPathByUrl(czzApp.getAttachment());
                if(!TextUtils.isEmpty(filePath)){
                    final File file = new File(filePath);
                    if(file.exists()){
                        if(ImageHelper.isExist(filePath)){
                            // The dialog only asks about deleting the cached APK; it does not
                            // block, so the uninstall screen below opens at once either way.
                            new AlertDialog.Builder(context).setTitle("提示")
                                    .setMessage("是否删除<"+czzApp.getAppName()+">的安装包")
                                    .setPositiveButton("确定",new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            file.delete();
                                        }
                                    }).setNegativeButton("取消", null).show();
                        }
                    }
                }
                Uri packageURI = Uri.parse("package:" + czzApp.getPackageName());
                Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
                context.startActivity(uninstallIntent);
                // Saves the record unchanged; installed state is read again from the system later.
                CzzApplication.manager.update(czzApp);
            }catch(Exception ex){}
        }
    }
    
    /**
     * Same as unInstalled, except the cached APK is deleted without asking.
     */
    public static void unInstalled2(Context context, int id){
        CzzApp czzApp = CzzApplication.manager.selectOneApp(id);
        if(czzApp == null){
            ToastUtils.showToast(context, "应用已经不存在了");
        }else if(TextUtils.isEmpty(czzApp.getPackageName())){
            ToastUtils.showToast(context, "应用未安装");
        }else{//删除安装包
            try{
                String filePath = CzzApplication.cacheFile.getPathByUrl(czzApp.getAttachment());
                if(!TextUtils.isEmpty(filePath)){
                    File file = new File(filePath);
                    if(file.exists()){
                        if(ImageHelper.isExist(filePath)){
                            file.delete();
                        }
                    }
                }
                Uri packageURI = Uri.parse("package:" + czzApp.getPackageName());
                Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
                context.startActivity(uninstallIntent);
                CzzApplication.manager.update(czzApp);
            }catch(Exception ex){}
        }
    }

    /**
     * 获取app的当前状态
     * */
    public static int getAppStatus(Context context,int id){
        // Download is the fallback, so an exception, for example a missing record, leaves the
        // button on download.
        int status = APP_STATUS_DOWNLOAD;
        try{
            CzzApp czzApp = CzzApplication.manager.selectOneApp(id);
            // An installed app always reports open; a pending update flag is cleared and saved on
            // the way, so calling this changes data.
            if(AppPackageHelper.isInstalled(context, id)){//已经安装了
                if(czzApp.isNeedUpdate()){
                    czzApp.setNeedUpdate(false);
                    CzzApplication.manager.update(czzApp);
                }
                status = APP_STATUS_OPEN;
            }else{
                if(czzApp.isNeedUpdate()){
                    status = APP_STATUS_UPDATE;
                }else{
                    // Install is reported only when isDownload matches the cached APK to this
                    // record; otherwise the status stays download.
                    if(isDownload(context, id)){
                        status = APP_STATUS_INSTALL;
                    }
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return status;
    }

    /**
     * 是否下载
     * */
    public static boolean isDownload(Context context, int id){
        boolean isDownload = false;
        try{
            CzzApp czzApp = CzzApplication.manager.selectOneApp(id);
            // A record without a package name never counts as downloaded, and neither does an APK
            // whose package name or version code differs from the record. Any exception also
            // yields false.
            if(!TextUtils.isEmpty(czzApp.getPackageName())){
                CacheIndexTable ci = new CacheIndexTable();
                ci.setWebURL(czzApp.getAttachment());
                String apkPath = CzzApplication.cacheFile.searchFileSaveURL(ci);
                if(ImageHelper.isExist(apkPath)){
                    // getPackageArchiveInfo parses the APK file without installing it; null means
                    // the file is not a readable package.
                    PackageInfo pkgInfo = context.getPackageManager().getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
                    if(pkgInfo != null && pkgInfo.packageName!= null && pkgInfo.packageName.equals(czzApp.getPackageName())
                            && pkgInfo.versionCode == czzApp.getVersionCode()){
                        isDownload = true;
                    }
                }
            }
        }catch(Exception ex){ex.printStackTrace();}
        return isDownload;
    }
    
    /**
     * 当前app已经下架
     */
    public static boolean isDown(Context context,int app_id){
        // True means the tap must be ignored: the record is gone, or it is marked deleted, in
        // which case the local row is removed as well. Every click listener below checks this
        // first.
        boolean isDown = true;
        CzzApp czzApp = CzzApplication.manager.selectOneApp(app_id);
        if(czzApp == null){
            ToastUtils.showToast(context, "应用已经不存在了");
        }else if(czzApp.isDelFlag()){
            ToastUtils.showToast(context,"已经下架!",czzApp.getAppName());
            CzzApplication.manager.delete(czzApp);
        }else{
            isDown = false;
        }
        return isDown;
    }

    /**
     * 初始化下载按钮
     * */
    public static void initDownloadBtns(final Context context, final int id, final TextView button, final String pageName){
        // Maps the computed status onto one of the four button builders; other values leave the
        // button untouched.
        int status = getAppStatus(context, id);
        switch(status) {
            case APP_STATUS_DOWNLOAD:
                changeBtnToDown(context, id, button, pageName);
                break;
            case APP_STATUS_INSTALL:
                changeBtnToInstall(context, id, button, pageName);
                break;
            case APP_STATUS_OPEN:
                changeBtnToOpen(context, id, button, pageName);
                break;
            case APP_STATUS_UPDATE:
                changeBtnToUpdate(context, id, button, pageName);
                break;
        }
    }

    public static void changeBtnToDown(final Context context, final int app_id, final TextView button, final String pageName){
        CzzApp mCzzApp = CzzApplication.manager.selectOneApp(app_id);
        // An app no longer stored (a details screen opened for it) shows 下载, whose tap says it is gone
        switch(mCzzApp == null ? 0 : mCzzApp.getDownFlag()){
            case 0:
                ImageHelper.change(button, CzzApp.FLAG_DOWNLOAD);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(!isDown(context, app_id)){
                            download(context, app_id, button, pageName);
                        }
                    }
                });
                break;
            case 1:
                ImageHelper.change(button, CzzApp.FLAG_DOWNLOADING);
                break;
            default://下载
                ImageHelper.change(button, CzzApp.FLAG_DOWNLOAD);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(!isDown(context, app_id)){
                            download(context, app_id, button, pageName);
                        }
                    }
                });
                break; 
        }
    }

    public static void changeBtnToInstall(final Context context, final int app_id, final TextView button, final String pageName){
        // The install action is bound only behind the isDown check, the same as every other button
        // state.
        ImageHelper.change(button, CzzApp.FLAG_INSTALL);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!isDown(context, app_id)){
                    install(context, app_id, button, pageName);
                }
            }
        });
    }

    public static void changeBtnToOpen(final Context context, final int app_id, final TextView button, final String pageName){
        ImageHelper.change(button, CzzApp.FLAG_OPEN);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!isDown(context, app_id)){
                    open(context, app_id, button, pageName);
                }
            }
        });
    }

    public static void changeBtnToUpdate(final Context context, final int app_id, final TextView button, final String pageName){
        CzzApp mCzzApp = CzzApplication.manager.selectOneApp(app_id);
        // Mirrors changeBtnToDown: 1 shows the updating look without a listener, and any other
        // value binds update.
        switch(mCzzApp.getDownFlag()){
            case 0:
                ImageHelper.change(button, CzzApp.FLAG_UPDATE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(!isDown(context, app_id)){
                            update(context, app_id, button, pageName);
                        }
                    }
                });
                break;
            case 1:
                ImageHelper.change(button, CzzApp.FLAG_UPDATING);
                break;
            default://更新
                ImageHelper.change(button, CzzApp.FLAG_UPDATE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(!isDown(context, app_id)){
                            update(context, app_id, button, pageName);
                        }
                    }
                });
                break; 
        }
    }
    
    /**
     * 获取所有需要更新的app
     * */
    public static CzzAppList getUpdateApps(Context context, CzzAppList allData) {
        // Collects apps whose status is update and which are not already downloading (down flag
        // 1). Running getAppStatus here also clears stale update flags on installed apps. An
        // exception stops the loop but keeps the apps found so far.
        CzzAppList czzAppList = new CzzAppList();
        try{
            CzzApp czzApp;
            for(int i = 0; i < allData.size(); i++) {
                czzApp = allData.get(i);
                int count = getAppStatus(context, czzApp.getAppID());
                if (czzApp.getDownFlag() != 1 && count == APP_STATUS_UPDATE) {
                    czzAppList.add(czzApp);
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return czzAppList;
    }
    
    /**
     * 下载次数+1
     * */
    public static void addCount(final Context context, final int app_id){
        // The id is appended to the server's count URL; only a successful reply bumps the local
        // counter, and failures are ignored.
        String url = AppRunInfo.add_count_url(context)+"&id="+app_id;
        CzzApplication.httpFresh.send(HttpRequest.HttpMethod.GET, url, getParamsByPriority(Priority_normal), new RequestCallBack<String>() {
            @Override
            public void onSuccess(ResponseInfo<String> objectResponseInfo) {
                //保存到数据库
                CzzApplication.manager.addCount(app_id);
            }
            @Override
            public void onFailure(HttpException e, String s) {}
        });
    }
    
    /**
     * 将下载的次数转换为几万次，几亿次
     */
    public static String convertCount(int count){
        // Counts above 10000 are cut to whole 万 and above 1E8 to whole 亿, with ">" when there is a
        // remainder. 150000000 gives ">1亿次", 20000 gives "2万次", and 10000 stays "10000次" because
        // the tests are strict.
        String rs = "0次";
        try{
            if(count > 1E8){
                if(count % 1E8 == 0){
                    rs = ((int)(count/1E8))+"亿次";
                }else{
                    rs = ">"+((int)(count/1E8))+"亿次";
                }
            }else if(count > 10000){
                if(count % 10000 == 0){
                    rs = ((int)(count/10000))+"万次";
                }else{
                    rs = ">"+((int)(count/10000))+"万次";
                }
            }else{
                rs = count+"次";
            }
        }catch(Exception ex){}
        return rs;
    }

    /**
     * Low and unknown values map to BG_LOW, normal to UI_LOW and high to UI_TOP.
     */
    public static RequestParams getParamsByPriority(int priority_num){
        RequestParams rp = new RequestParams();
        Priority p = null;
        switch(priority_num){
            case Priority_low:
                p = Priority.BG_LOW;
                break;
            case Priority_normal:
                p = Priority.UI_LOW;
                break;
            case Priority_high:
                p = Priority.UI_TOP;
                break;
            default:
                p = Priority.BG_LOW;
                break;
        }
        if(p != null){
            rp.setPriority(p);
        }else{
            rp = null;
        }
        return rp;
    }
}
