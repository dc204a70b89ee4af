/*
 * Shows one page of the first-run guide. The page number picks a drawable from R.drawable by
 * reflection and sets it as the page background. The last page adds a start button that opens the
 * tabbed main activity and closes the activity hosting the guide.
 */
package com.brivotra.beijingserv.activity.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.activity.TabMainActivity;

import java.lang.reflect.Field;

public class AppGuideFragment extends SherlockFragment {
    private RelativeLayout mRelativeLayout;
    private int pageNum;
    private TextView mStart;

    /**
     * The page number picks the background drawable "appguide" plus the number; page 4 is the last
     * page and shows the start button. It is kept in the arguments, which a restored page gets back.
     */
    public AppGuideFragment(int pageNum) {
        this.pageNum = pageNum;
        Bundle args = new Bundle();
        args.putInt("pageNum", pageNum);
        setArguments(args);
    }

    public AppGuideFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.pageNum = getArguments().getInt("pageNum");
        View view = inflater.inflate(R.layout.app_guide_layout, container, false);
        mRelativeLayout = (RelativeLayout) view.findViewById(R.id.guide_layout);
        // For page 2 the field looked up is "appguide2".
        String picName = "appguide" + this.pageNum;
        Class<?> draw = R.drawable.class;
        Field field = null;
        int picId = R.drawable.ic_launcher;
        try {
            // The drawable id is read from the R field at run time, and getInt ignores its
            // argument because R fields are static. Any failure, such as no drawable for the
            // number, leaves the launcher icon as the background.
            field = draw.getDeclaredField(picName);
            picId = field.getInt(picName);
        } catch (Exception e) {
        }
        mRelativeLayout.setBackgroundResource(picId);
        if (this.pageNum == 4) {
            mStart = (TextView) view.findViewById(R.id.appguide_start_button);
            mStart.setVisibility(View.VISIBLE);
            mStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), TabMainActivity.class));
                    // Finishing the hosting activity removes the guide from the back stack, so
                    // Back from the main screen does not return to it.
                    getActivity().finish();

                }
            });
        }
        return view;
    }
}
