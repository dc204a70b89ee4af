/*
 * Shows app images in ImageViews through the Universal Image Loader, and keeps a local PNG copy of
 * each image. The copy's path is recorded in the CacheFile index under the image's web URL.
 * loadImage prefers a local file that exists and decodes. Otherwise it starts a download into that
 * path and shows the image straight from the URL meanwhile. Downloads that fail, are cancelled or
 * do not decode are deleted, so the next call tries again. The class also sets the text, enabled
 * state and background of download/install buttons for each app state.
 */
package com.brivotra.beijingserv.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cl.yjjc.CacheIndexTable;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.models.CzzApp;
import com.brivotra.beijingserv.util.AppRunInfo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * 图片下载模块, 利用了CacheFile数据库表以及工具类,将从网上获取到的图片按照规则存入本地并给予列表记录
 */
public class ImageHelper {
    private static final String app_path = AppRunInfo.PATH_ROOT + "app" + File.separator + "image" + File.separator;
    /**
     * Holds whichever of the two option sets the current loadImage call chose. The displayImage
     * calls below read this shared static field.
     */
    private static DisplayImageOptions options = null;
    /**
     * Square corners (radius 0) with the default placeholder image. options1 below rounds corners
     * by 20 and uses the list-item loading image.
     */
    private static DisplayImageOptions options0 = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.img_default)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .displayer(new RoundedBitmapDisplayer(0))
            .build();
    
    private static DisplayImageOptions options1 = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.img_app_item_loading)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(true)
            .displayer(new RoundedBitmapDisplayer(20))
            .build();
    
    private static ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    
    private static ImageLoader imageLoader = ImageLoader.getInstance(); 
    
    /**
     * When the URL has no index entry yet, a path is derived and recorded: appID 7 with index 0
     * gives app_path + "7.png", and with index 2 gives app_path + "7_2.png". The local file is
     * shown only if it exists and its header decodes. Otherwise the code falls through to the
     * download path below.
     */
    public static void loadImage(String url, int appID, int index, ImageView imageView, boolean round){
        options = round ? options1 : options0;
        boolean res = false;
        String localPath = null;
        try{
            CacheIndexTable cit = new CacheIndexTable();
            cit.setWebURL(url);
            localPath = CzzApplication.cacheFile.searchFileSaveURL(cit);
            if(TextUtils.isEmpty(localPath)){
                if(index == 0){
                    localPath = app_path + appID + ".png";
                }else{
                    localPath = app_path + appID + "_" + index +".png";
                }
                cit.setFileSaveURL(localPath);
                CzzApplication.cacheFile.insertIndex(cit);
            }
            if(isExist(localPath)){
                if(!isPicDisable(localPath))
                {
                    // Clears the loader's entire disk cache, not only this image's entry, every
                    // time a local file is shown.
                    imageLoader.clearDiskCache();
                    imageLoader.displayImage("file://" + localPath.trim(), imageView, options,animateFirstListener);
                    res = true;
                }
            }
        }catch(Exception e){
        }
        // Runs when there is no usable local file or when an exception was thrown after the path
        // was set. If the path was never set, nothing is shown.
        if(!res && !TextUtils.isEmpty(localPath)){
            downloadPicture(url, localPath, imageView);
            imageLoader.displayImage(url.trim(), imageView, options,animateFirstListener);        
        }
    }
   
    // 是否为有问题的图片
    // filePath 文件路径
    private static boolean isPicDisable(String filePath){
        // Decodes only the image bounds, so no pixels are allocated. BitmapFactory sets outWidth
        // and outHeight to -1 when it cannot decode the file, so true means the file is not a
        // readable image.
        boolean res = false;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, opts);
        if (opts.mCancel 
                || opts.outHeight == -1 
                    || opts.outWidth == -1) {
               res = true;
           }
        return res;
    }
    
     // 下载图片
     // filePath 文件路径
    private static void downloadPicture(String webUrl, final String filePath, ImageView imageView){
        // Downloads the image into filePath with normal-priority parameters from PackageHelper.
        CzzApplication.httpImage.download(HttpRequest.HttpMethod.GET, 
                webUrl, 
                filePath,
                PackageHelper.getParamsByPriority(PackageHelper.Priority_normal),
                true, 
                false, new RequestCallBack<File>(){
                    @Override
                    public void onSuccess(ResponseInfo<File> responseInfo) {
                        // A completed download that does not decode is deleted, so the next
                        // loadImage for this URL downloads it again instead of showing a broken
                        // file.
                        if(isPicDisable(filePath)){
                            delFile(filePath);
                        }
                    }

                    @Override
                    public void onCancelled() {
                        delFile(filePath);
                        super.onCancelled();
                    }

                    @Override
                    public void onFailure(HttpException arg0,String arg1) {
                        delFile(filePath);
                    } });
    }
    
    // 判断文件是否存在
    public static boolean isExist(String filePath) {
        // A null or empty path gives false.
        boolean result = false;
        if(!TextUtils.isEmpty(filePath))
        try {
            File file = new File(filePath);
            if (file.exists()) {
                result = true;
            }
        } catch (Exception e) {}
        return result;
    }
    
     // 根据文件路径删除文件
    public static void delFile(String filePath) {
        try {
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
        }
    }
    
    public static void change(TextView tv) {
        change(tv, CzzApp.FLAG_DOWNLOAD);
    }

    /**
     * Clickable states get red, enabled buttons. The updating and in-progress states get grey,
     * disabled ones. Flags with no matching case are treated like FLAG_DOWNLOAD.
     */
    public static void change(TextView tv, int flag) {
        switch (flag) {
        case CzzApp.FLAG_DOWNLOAD:
            tv.setText(R.string.app_download);
            tv.setEnabled(true);
            tv.setBackgroundResource(R.drawable.shape_red);
            break;
        case CzzApp.FLAG_DOWNLOADING:
            // Text that already contains "%" (progress set elsewhere) is left alone, along with
            // its enabled state and background, so repeated calls do not overwrite the percentage.
            if(TextUtils.isEmpty(tv.getText()) || tv.getText().toString().indexOf("%")<0){
                tv.setText(R.string.flag_downloading);
                tv.setEnabled(false);
                tv.setBackgroundResource(R.drawable.shape_grey);
            }
            break;
        case CzzApp.FLAG_UPDATE:
            tv.setText(R.string.app_update);
            tv.setEnabled(true);
            tv.setBackgroundResource(R.drawable.shape_red);
            break;
        case CzzApp.FLAG_UPDATING:
            tv.setText(R.string.flag_updating);
            tv.setEnabled(false);
            tv.setBackgroundResource(R.drawable.shape_grey);
            break;
        case CzzApp.FLAG_INSTALL:
            tv.setText(R.string.app_install);
            tv.setEnabled(true);
            tv.setBackgroundResource(R.drawable.shape_red);
            break;
        case CzzApp.FLAG_OPEN:
            tv.setText(R.string.app_open);
            tv.setEnabled(true);
            tv.setBackgroundResource(R.drawable.shape_red);
            break;
        case CzzApp.FLAG_UNINSTALL:
            tv.setText(R.string.app_uninstall);
            tv.setEnabled(true);
            tv.setBackgroundResource(R.drawable.shape_red);
            break;
        default:
            tv.setText(R.string.app_download);
            tv.setEnabled(true);
            tv.setBackgroundResource(R.drawable.shape_red);
            break;
        }
    }
    
   /**
    * Fades an image in over 500 ms only the first time its URI finishes loading in this process.
    * The static list is shared by all views and grows by one entry for each distinct URI.
    */
   private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {  
        
         static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());    
 
        @Override  
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {  
            if (loadedImage != null) {  
                ImageView imageView = (ImageView) view;  
                boolean firstDisplay = !displayedImages.contains(imageUri);  
                if (firstDisplay) {  
                    FadeInBitmapDisplayer.animate(imageView, 500);  
                    displayedImages.add(imageUri);  
                }  
            }  
        }  
    }  
}
