/*
 * Caches the three text views of one collection list row.
 */
package com.brivotra.beijingserv.activity.adapter.holder;

import android.widget.TextView;

public class CollectHolder {
    public TextView title;
    public TextView num;
    public TextView participate;
}
