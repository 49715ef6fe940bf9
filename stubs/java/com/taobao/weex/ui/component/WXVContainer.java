/*
 * Stand-in for the Weex SDK (a renderer, not rebuilt here): only the members that the app calls,
 * enough for the app's Weex pages and components to run.
 */
package com.taobao.weex.ui.component;

import android.view.ViewGroup;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A component holding child components, whose host views go into its own.
 */
public abstract class WXVContainer<T extends ViewGroup> extends WXComponent<T> {

    private final List<WXComponent> children = new ArrayList<WXComponent>();

    public WXVContainer(WXSDKInstance instance, WXDomObject dom, WXVContainer parent, String instanceId, boolean isLazy) {
        super(instance, dom, parent, instanceId, isLazy);
    }

    public WXVContainer(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
        super(instance, dom, parent);
    }

    public void addChild(WXComponent child) {
        children.add(child);
        // Weex attaches the child's view later, when that view is created; this stub attaches it
        // at once.
        getHostView().addView(child.getHostView());
    }

    public int getChildCount() {
        return children.size();
    }

    public WXComponent getChild(int index) {
        return children.get(index);
    }
}
