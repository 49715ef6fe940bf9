/*
 * Stand-in for the Weex SDK (a renderer, not rebuilt here): only the members that the app calls,
 * enough for the app's Weex pages and components to run.
 */
package com.taobao.weex.ui.component;

import android.content.Context;
import android.view.View;

import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A component and its host view. A property goes to setProperty first, then, when that does not
 * take it, to the method annotated with its name.
 */
public abstract class WXComponent<T extends View> {

    public interface OnFocusChangeListener {
        void onFocusChange(boolean hasFocus);
    }

    private final WXSDKInstance instance;
    private final WXVContainer parent;
    private T host;
    private final List<OnFocusChangeListener> focusListeners = new ArrayList<OnFocusChangeListener>();
    private final Set<String> pseudoClasses = new HashSet<String>();

    /**
     * Dom object, instance id and lazy flag are ignored here; Weex keeps the dom object with the
     * component's style and attributes.
     */
    public WXComponent(WXSDKInstance instance, WXDomObject dom, WXVContainer parent, String instanceId, boolean isLazy) {
        this.instance = instance;
        this.parent = parent;
    }

    public WXComponent(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
        this(instance, dom, parent, null, false);
    }

    protected abstract T initComponentHostView(Context context);

    protected void onHostViewInitialized(T host) {
    }

    public Context getContext() {
        return instance.getContext();
    }

    public WXVContainer getParent() {
        return parent;
    }

    /** The host view, made on first use. */
    public T getHostView() {
        if (host == null) {
            host = initComponentHostView(getContext());
            onHostViewInitialized(host);
        }
        return host;
    }

    /**
     * Takes no key here, so all properties go to annotated setters; Weex's setProperty handles
     * common keys such as opacity and background color.
     */
    protected boolean setProperty(String key, Object param) {
        return false;
    }

    public void updateProperties(Map<String, Object> props) {
        for (Map.Entry<String, Object> e : props.entrySet()) {
            if (!setProperty(e.getKey(), e.getValue())) {
                invokeProp(e.getKey(), e.getValue());
            }
        }
    }

    private void invokeProp(String name, Object value) {
        for (Method m : getClass().getMethods()) {
            WXComponentProp prop = m.getAnnotation(WXComponentProp.class);
            if (prop != null && prop.name().equals(name) && m.getParameterTypes().length == 1) {
                try {
                    // Each value arrives as a String here; Weex converts it to the setter's
                    // parameter type.
                    m.invoke(this, value == null ? null : String.valueOf(value));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                return;
            }
        }
    }

    public void addFocusChangeListener(OnFocusChangeListener listener) {
        if (focusListeners.isEmpty()) {
            getHostView().setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    for (OnFocusChangeListener l : new ArrayList<OnFocusChangeListener>(focusListeners)) {
                        l.onFocusChange(hasFocus);
                    }
                }
            });
        }
        focusListeners.add(listener);
    }

    public void setPseudoClassStatus(String clzName, boolean status) {
        if (status) {
            pseudoClasses.add(clzName);
        } else {
            pseudoClasses.remove(clzName);
        }
    }

    public boolean hasPseudoClass(String clzName) {
        return pseudoClasses.contains(clzName);
    }

    public void setOpacity(float opacity) {
        getHostView().setAlpha(opacity);
    }

    protected boolean isRippleEnabled() {
        return true;
    }

    public void destroy() {
    }
}
