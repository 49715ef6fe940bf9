/*
 * Declares the setters a component implements so weex can pass it seven string attributes. These
 * cover focusability, auto focus and parent-state duplication, plus the four directional
 * next-focus targets.
 */
package com.talrizo.weex.ui;

import com.taobao.weex.ui.component.WXComponentProp;

/**
 * Focus-related attributes a weex component can accept.
 */
public interface FocusProps {

    @WXComponentProp(name = "focusable")
    void setFocusable(final String value);

    @WXComponentProp(name = "autoFocus")
    void setAutoFocus(final String value);

    @WXComponentProp(name = "duplicateParentState")
    void setDuplicateParentState(final String value);

    @WXComponentProp(name = "nextFocusUp")
    void setNextFocusUp(final String value);

    @WXComponentProp(name = "nextFocusDown")
    void setNextFocusDown(final String value);

    @WXComponentProp(name = "nextFocusLeft")
    void setNextFocusLeft(final String value);

    @WXComponentProp(name = "nextFocusRight")
    void setNextFocusRight(final String value);

}
