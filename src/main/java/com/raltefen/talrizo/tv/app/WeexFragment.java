/*
 * Hosts a Weex page. newInstance packs the page url and extra string params into fragment
 * arguments, initView creates a WXSDKInstance and gives WeexManager a params provider, and
 * subclasses implement initWeex, where renderUrl can load a page. The rendered view is placed into
 * weexRoot by onViewCreated. Resume, pause, stop and destroy are forwarded to the instance, and
 * resume and pause are also fired to the page as global events.
 */
package com.raltefen.talrizo.tv.app;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.talrizo.core.app.BaseFragment;
import com.talrizo.core.thread.BackgroundTask;
import com.talrizo.core.util.BundleBuilder;
import com.talrizo.weex.WeexManager;
import com.raltefen.talrizo.tv.R;
import com.taobao.weex.IWXRenderListener;
import com.taobao.weex.WXEnvironment;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.common.WXRenderStrategy;

import java.util.HashMap;
import java.util.Map;

public abstract class WeexFragment extends TvBaseFragment implements IWXRenderListener {

    WXSDKInstance weexInstance;

    public static final Fragment newInstance(Context context, Class<? extends WeexFragment> fragmentClass, String weexUrl, Map<String, String> params) {
        // The "url" key always holds weexUrl; a params entry named "url" is skipped so it cannot
        // replace it, and null params yield only the url.
        BundleBuilder paramBundle = BundleBuilder.create();
        paramBundle.put("url", weexUrl);
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                if (!"url".equals(e.getKey())) {
                    paramBundle.put(e.getKey(), e.getValue());
                }
            }
        }
        return Fragment.instantiate(context, fragmentClass.getName(), paramBundle.build());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout must contain weexRoot for onViewCreated to place the rendered view.
        return inflater.inflate(R.layout.weex_root, container, false);
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        weexInstance = new WXSDKInstance(getActivity());
        // This fragment receives the instance's render callbacks.
        weexInstance.registerRenderListener(this);

        WeexManager.setParamsProvider(new WeexParamsProvider() {
            @Override
            public Map<String, String> getParams() {
                // Each call builds a fresh map from the keys of the savedInstanceState seen by
                // initView; any key whose read throws is skipped.
                Map<String, String> ps = new HashMap<String, String>();
                for (String key : savedInstanceState.keySet()) {
                    try {
                        ps.put(key, savedInstanceState.getString(key));
                    } catch (Exception ex) {
                    }
                }
                return ps;
            }
        });

        initWeex(savedInstanceState);
    }

    protected abstract void initWeex(Bundle savedInstanceState);

    @Override
    protected void onEvent(BaseFragment fragment) {
    }

    /**
     * Uses the activity's package name as the page name and APPEND_ASYNC as the render strategy.
     */
    public void renderUrl(final String url) {
        // Nothing renders if the instance is gone when either task runs. The delayed path waits
        // 1000 ms and then renders once without checking the framework flag again.
        BackgroundTask.post(new Runnable() {
            @Override
            public void run() {
                if (weexInstance != null) {
                    // Rendering is retried once later if the JS framework is not ready yet
                    if (!WXEnvironment.JsFrameworkInit) {
                        BackgroundTask.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (weexInstance != null) {
                                    weexInstance.renderByUrl(getActivity().getPackageName(), url, null, null, WXRenderStrategy.APPEND_ASYNC);
                                }
                            }
                        }, 1000);
                    } else {
                        weexInstance.renderByUrl(getActivity().getPackageName(), url, null, null, WXRenderStrategy.APPEND_ASYNC);
                    }
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The field is cleared after destroy; resume, pause, stop and destroy check for null
        // before using it.
        weexInstance.destroy();
        weexInstance = null;
    }

    @Override
    public void onViewCreated(WXSDKInstance weexInstance, View view) {

        try {
            // The rendered view replaces anything already in weexRoot and fills it. Failures are only printed.
            FrameLayout fl = (FrameLayout)getView().findViewById(R.id.weexRoot);
            fl.removeAllViews();
            fl.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Render success, refresh and exception callbacks are ignored.
     */
    @Override
    public void onRenderSuccess(WXSDKInstance weexInstance, int width, int height) {

    }

    @Override
    public void onRefreshSuccess(WXSDKInstance weexInstance, int width, int height) {

    }

    @Override
    public void onException(WXSDKInstance weexInstance, String errCode, String msg) {

    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            if (weexInstance != null) {
                // The lifecycle call is forwarded before the global event; any failure is printed
                // rather than thrown.
                weexInstance.onActivityResume();
                weexInstance.fireGlobalEventCallback("resume", null);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            if (weexInstance != null) {
                weexInstance.onActivityPause();
                weexInstance.fireGlobalEventCallback("pause", null);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The null check covers an instance already destroyed by onDestroyView.
        if (weexInstance != null) {
            weexInstance.onActivityStop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (weexInstance != null) {
            weexInstance.onActivityDestroy();
        }
    }
}
