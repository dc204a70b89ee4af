/*
 * Caches the views of one app row; AppWholeFragment reads it from a row's tag to update the
 * download label.
 */
package com.brivotra.beijingserv.activity.adapter.holder;

import android.widget.ImageView;
import android.widget.TextView;

public class AppHolder {
    public ImageView mCheckBox;
    public ImageView appIcon;
    public TextView appName;
    public TextView appSummary;
    public TextView appCount;
    public TextView appSize;
    public TextView download;
}
