/*
 * A Weex div component whose host layout can take focus, shows a focus background, and passes its
 * focus state down to nested focus-aware components. When the host gains or loses focus, it sets
 * the ":focus" pseudo class and then walks every descendant, invoking the focus listener on the
 * host view of each FocusProps child with the div's state. Focus props such as focusable,
 * autoFocus and the four next-focus directions are handed to FocusUtils.
 */
package com.talrizo.weex.ui;

import com.talrizo.weex.R;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXDiv;
import com.taobao.weex.ui.component.WXVContainer;
import com.taobao.weex.ui.flat.WidgetContainer;
import com.taobao.weex.ui.view.WXFrameLayout;

public class WXDivFocus extends WXDiv implements FocusProps  {

    public WXDivFocus(WXSDKInstance instance, WXDomObject node, WXVContainer parent, String instanceId, boolean isLazy) {
        super(instance, node, parent, instanceId, isLazy);
    }


    public WXDivFocus(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
        super(instance, dom, parent);
    }

    @Override
    protected void onHostViewInitialized(WXFrameLayout host) {
        super.onHostViewInitialized(host);
        // Both flags are set so the div can take focus whether or not the device is in touch mode.
        host.setFocusable(true);
        host.setFocusableInTouchMode(true);
        host.setBackgroundResource(R.drawable.weex_focus_bg);
        addFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(boolean hasFocus) {
                // The pseudo class reads isFocused from the host view rather than the callback
                // argument, while the children receive the argument itself.
                setPseudoClassStatus(":focus", getHostView().isFocused());
                updateChildrenFocus(WXDivFocus.this, hasFocus);
            }
        });
    }
    /**
     * Recursive and depth first: a child that is both FocusProps and a container is notified first
     * and then descended into. Each child's failure is caught and printed, so one bad listener, or
     * a host view with no listener, does not stop the rest of the walk.
     */
    private void updateChildrenFocus(WidgetContainer container, boolean focus) {
        for(int i = 0; i < container.getChildCount(); i++) {
            WXComponent child = container.getChild(i);
            if(child instanceof FocusProps) {
                try {
                    child.getHostView().getOnFocusChangeListener().onFocusChange(child.getHostView(), focus);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
            if(child instanceof WidgetContainer) {
                updateChildrenFocus((WidgetContainer)child, focus);
            }
        }
    }

    @Override
    public void setPseudoClassStatus(String pseudo, boolean condition) {
        super.setPseudoClassStatus(pseudo, condition);
    }

    @Override
    @WXComponentProp(name = "focusable")
    public void setFocusable(String focusable) {
        FocusUtils.applyFocusable(this, focusable);
    }


    @Override
    @WXComponentProp(name = "autoFocus")
    public void setAutoFocus(String autoFocus) {
        FocusUtils.applyAutoFocus(this, autoFocus);
    }

    @Override
    @WXComponentProp(name = "duplicateParentState")
    public void setDuplicateParentState(String duplicateParentState) {
        FocusUtils.applyDuplicateParentState(this, duplicateParentState);
    }

    @Override
    @WXComponentProp(name = "nextFocusUp")
    public void setNextFocusUp(String nextFocusUp) {
        FocusUtils.applyNextFocusUp(this, nextFocusUp);
    }

    @Override
    @WXComponentProp(name = "nextFocusDown")
    public void setNextFocusDown(String nextFocusDown) {
        FocusUtils.applyNextFocusDown(this, nextFocusDown);
    }

    @Override
    @WXComponentProp(name = "nextFocusLeft")
    public void setNextFocusLeft(String nextFocusLeft) {
        FocusUtils.applyNextFocusLeft(this, nextFocusLeft);
    }

    @Override
    @WXComponentProp(name = "nextFocusRight")
    public void setNextFocusRight(String nextFocusRight) {
        FocusUtils.applyNextFocusRight(this, nextFocusRight);
    }

}
