/*
 * Checks the device's installed packages against the app records that CzzApplication.manager
 * keeps, and updates, launches or deletes the files of those apps. Lookups by app ID go through
 * selectOneApp, and records are saved back with update. An app counts as installed only when both
 * its package name and its version code match an installed package. Most methods catch their
 * exceptions and return a default (false, an empty list or nothing) instead of throwing.
 */
package com.brivotra.beijingserv.helper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.cl.yjjc.CacheIndexTable;
import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.models.CzzApp;
import com.brivotra.beijingserv.models.CzzAppList;
import com.brivotra.beijingserv.util.AppRunInfo;
import com.brivotra.beijingserv.util.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AppPackageHelper {
    private static final String app_path = AppRunInfo.PATH_ROOT + "app" + File.separator + "apk" + File.separator;
    
             // 是否安装
    public static boolean isInstalled(Context ctx, int appID){
            // Returns true only when an installed package has the stored package name and exactly
            // the stored version code, so an installed but different version reports false. An
            // empty stored package name, or any exception, gives false.
            boolean result = false;
            try{
                PackageInfo pkgInfo = null;
                CzzApp app = CzzApplication.manager.selectOneApp(appID);
                if(app == null){
                    ToastUtils.showToast(ctx, "该应用不存在");
                }
                if(!TextUtils.isEmpty(app.getPackageName())){
                    List<PackageInfo> packs = ctx.getPackageManager().getInstalledPackages(0);
                for(int i = 0; i < packs.size(); i++) {
                    pkgInfo = packs.get(i);
                    if(pkgInfo.packageName != null && pkgInfo.packageName.equals(app.getPackageName())
                            && (pkgInfo.versionCode == app.getVersionCode())){
                        return true;
                    }
                }
            }
            }catch(Exception ex){
                ex.printStackTrace();
            }
            return result;
        }
    
    /**
     * Pairs each stored app with the first installed package that has the same name and version
     * code, and returns the stored apps that matched, in the order of appsInDB. If the package
     * query throws, the list that was already created comes back empty.
     */
    public static CzzAppList getInstalledApps(Context ctx, CzzAppList appsInDB){
        CzzAppList apps = null;
        try{
            apps = new CzzAppList(); 
            List<PackageInfo> packs = ctx.getPackageManager().getInstalledPackages(0);
            for(CzzApp thisApp : appsInDB){
                for(PackageInfo pkgInfo : packs){
                    if(pkgInfo.packageName != null && pkgInfo.packageName.equals(thisApp.getPackageName())
                            && thisApp.getVersionCode() == pkgInfo.versionCode){
                        apps.add(thisApp);
                        // The matched package is removed so no second stored record can match it.
                        // The break straight after the removal is required, because going on with
                        // the for-each over a list that was just changed would throw
                        // ConcurrentModificationException.
                        packs.remove(pkgInfo);
                        break;
                    }
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return apps;
    }
    
    /**
     * Reads the package name and version code from an APK archive on disk and writes them to the
     * stored record. This happens only when the archive's name differs from the stored one or the
     * stored name is empty. If the name is the same but the version is newer, the stored version
     * code is left as it is.
     */
    public static void readApkFile(Context ctx, String originFile, int appID){
        try{
           CzzApp app = CzzApplication.manager.selectOneApp(appID);
            PackageInfo pkgInfo = ctx.getPackageManager().getPackageArchiveInfo(originFile, PackageManager.GET_ACTIVITIES);
            if(pkgInfo != null && ((pkgInfo.packageName != null && app.getPackageName() != null &&
                    !pkgInfo.packageName.equals(app.getPackageName())) || pkgInfo.packageName != null
                    && TextUtils.isEmpty(app.getPackageName()) )){
                app.setPackageName(pkgInfo.packageName);
                app.setVersionCode(pkgInfo.versionCode);
                CzzApplication.manager.update(app);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
    
    /**
     * Deletes the downloaded APK of an app. The path comes from the cache index for the app's
     * attachment URL, or else from the fallback name, so app 42 maps to APP_APK_PATH +
     * "app_42.apk". An unknown app ID does nothing, and errors during deletion are swallowed.
     */
    public static void delApkFile(int appID){
        CzzApp app = CzzApplication.manager.selectOneApp(appID);
        if(app != null){
            CacheIndexTable cit = new CacheIndexTable();
            cit.setWebURL(app.getAttachment());
            String exact_path = null;
            exact_path = CzzApplication.cacheFile.searchFileSaveURL(cit);
            try {
                if(TextUtils.isEmpty(exact_path)){
                    exact_path = AppRunInfo.APP_APK_PATH + "app_" + app.getAppID() + ".apk";
                }
                File file = new File(exact_path);
                if(file.exists()){
                    file.delete();
                }
            } catch (Exception e) {}
        }
    }
    
    
    public static ArrayList<String> getInstalledPackages(Context ctx){
        ArrayList<String> res = new ArrayList<String>();
        try{
            PackageInfo pkgInfo = null;
            List<PackageInfo> packs = ctx.getPackageManager().getInstalledPackages(0);
            for(int i = 0; i < packs.size(); i++) {
                pkgInfo = packs.get(i);
                res.add(pkgInfo.packageName);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return res;
    }
    
    /**
     * Gives one display label per installed package. If loading a label throws partway through,
     * the labels gathered so far are returned.
     */
    public static ArrayList<String> getInstalledAppNames(Context ctx){
        ArrayList<String> res = new ArrayList<String>();
        try{
            PackageInfo pkgInfo = null;
            List<PackageInfo> packs = ctx.getPackageManager().getInstalledPackages(0);
            for(int i = 0; i < packs.size(); i++) {
                pkgInfo = packs.get(i);
                res.add(pkgInfo.applicationInfo.loadLabel(ctx.getPackageManager()).toString());
            }
         } catch(Exception ex){
                ex.printStackTrace();
         }
         return res;
    }
    
    /**
     * Matches on package name alone, with no check of the version code. A null name gives false.
     */
    public static boolean isInstallByPkgName(Context ctx, String pkgName){
        ArrayList<String> all = getInstalledPackages(ctx);
        if(pkgName != null && all != null && all.size() > 0){
            for(String item : all){
                if(pkgName.equals(item))
                    return true;
            } 
        }
        return false;
    }
    
    /**
     * Launches the stored app through the package manager's launch intent. Any exception from the
     * lookup or the launch shows the not-installed toast. A record with an empty package name does
     * nothing.
     */
    public static void startApp(Context ctx, int appID) {
        CzzApp app = CzzApplication.manager.selectOneApp(appID);
        if(app == null){
            ToastUtils.showToast(ctx, "应用已经不存在了");
        }
        else if (!TextUtils.isEmpty(app.getPackageName())) {
            try {
                Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
                ctx.startActivity(intent);
            } catch (Exception e) {
                ToastUtils.showToast(ctx, "应用未安装");
            }
        }
    }
}
