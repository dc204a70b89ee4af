/*
 * Builds and closes popup windows for a given layout: the layout is inflated as the content, the
 * width fills the parent and the height is fixed in dp.
 */
package com.brivotra.beijingserv.helper;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.brivotra.beijingserv.util.DensityUtil;

public class PopHelper {

    /**
     * 加载一个view
     * */
    public static PopupWindow getPopWindow(Context context,int mPopWindowID){
        PopupWindow mPopWindow = new PopupWindow(context);
        View vPopWindow = View.inflate(context, mPopWindowID, null);
        mPopWindow.setContentView(vPopWindow);
        mPopWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // A fixed 100dp, converted to pixels for this screen's density.
        mPopWindow.setHeight(DensityUtil.dip2px(context, 100));
        return mPopWindow;
    }

    public static void closePopWindow(PopupWindow mPopWindow){
        // Does nothing for a null or hidden window, so it is safe to call more than once.
        if(mPopWindow != null && mPopWindow.isShowing()){
            mPopWindow.dismiss();
        }
    }
}
