/*
 * Gives each screen fragment a shared frame: a base layout holding a loading image over a root
 * container, into which the subclass adds its own content view, plus the application, context and
 * shared Volley request queue. Subclasses call super.onCreateView first, then setContent, and only
 * then showLoading or stopLoading, since those two touch the content view.
 */
package com.brivatia.pgymanager.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.brivatia.pgymanager.R;
import com.brivatia.pgymanager.application.PgymanagerApplication;

public class BaseFragment extends Fragment {
    protected View content;
    private ImageView iv_loading;
    private AnimationDrawable animationDrawable;
    private FrameLayout rootView;
    protected PgymanagerApplication app;
    protected Context context;
    protected RequestQueue requestQueue;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the fragment to be attached to an activity; context stays that activity, and
        // setContent later inflates with it.
        app = (PgymanagerApplication) getActivity().getApplication();
        context = getActivity();
        requestQueue = PgymanagerApplication.getRequestQueue();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragement_base, null);
        rootView = view.findViewById(R.id.root_fragment);
        iv_loading = view.findViewById(R.id.iv_loading_fragment);

        // The animation is set as the image's background and runs only between showLoading and
        // stopLoading.
        animationDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.loading_anim);
        iv_loading.setBackgroundDrawable(animationDrawable);
        return view;
    }

    /**
     * Adds the inflated layout to the root frame, so it must follow onCreateView, which finds
     * rootView.
     */
    protected void setContent(int res) {
        content = View.inflate(context, res, null);
        rootView.addView(content);
    }

    //获取存储用户信息的sharedpreference
    protected SharedPreferences getSP() {
        return PgymanagerApplication.getSP();
    }

    /**
     * Content is made INVISIBLE, not GONE, so it keeps its layout space under the loading image.
     */
    protected void showLoading() {
        iv_loading.setVisibility(View.VISIBLE);
        content.setVisibility(View.INVISIBLE);
        animationDrawable.start();
    }

    protected void stopLoading() {
        iv_loading.setVisibility(View.INVISIBLE);
        content.setVisibility(View.VISIBLE);
        animationDrawable.stop();
    }

    protected void clearActivity() {
        app.clearActivity();
    }

    public void refresh() {
        onCreate(null);
    }
}
