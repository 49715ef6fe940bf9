/*
 * A Weex text component built on a plain TextView that can take focus, shows a focus background,
 * and sets the ":focus" pseudo class from FocusUtils.hasFocusInHierarchy. setProperty applies the
 * styling keys it knows directly to the TextView and passes other keys, and any key whose handling
 * throws, to the base class. Sizes are scaled against a 750-unit design width. A custom font
 * family registers one local broadcast receiver, which applies the font when a matching
 * "type_face_available" broadcast arrives; destroy unregisters it.
 */
package com.talrizo.weex.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.talrizo.weex.R;
import com.taobao.weex.WXEnvironment;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.Component;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.component.WXComponentProp;
import com.taobao.weex.ui.component.WXVContainer;
import com.taobao.weex.utils.FontDO;
import com.taobao.weex.utils.TypefaceUtil;
import com.taobao.weex.utils.WXLogUtils;
import com.taobao.weex.utils.WXResourceUtils;
import com.taobao.weex.utils.WXUtils;
import com.taobao.weex.utils.WXViewUtils;

@Component(lazyload = false)
public class WXTextFocus extends WXComponent<TextView> implements FocusProps {

    /**
     * The family requested most recently. The receiver compares each broadcast against it, so a
     * later fontFamily value replaces the earlier one without adding a second receiver.
     */
    private String mFontFamily;
    /**
     * Created and registered at most once per component; set back to null in destroy after
     * unregistering.
     */
    private BroadcastReceiver mTypefaceObserver;

    public WXTextFocus(WXSDKInstance instance, WXDomObject node, WXVContainer parent, String instanceId, boolean isLazy) {
        super(instance, node, parent, instanceId, isLazy);
    }


    public WXTextFocus(WXSDKInstance instance, WXDomObject dom, WXVContainer parent) {
        super(instance, dom,  parent);
    }

    @Override
    protected TextView initComponentHostView(@NonNull Context context) {
        return new TextView(context);
    }

    @Override
    protected void onHostViewInitialized(TextView host) {
        super.onHostViewInitialized(host);
        // Font padding is removed so the box height follows the font metrics without the extra top
        // and bottom space.
        host.setIncludeFontPadding(false);
        host.setFocusable(true);
        host.setFocusableInTouchMode(true);
        host.setBackgroundResource(R.drawable.weex_focus_bg);
        addFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(boolean hasFocus) {
                setPseudoClassStatus(":focus", FocusUtils.hasFocusInHierarchy(WXTextFocus.this));
            }
        });
    }

    @WXComponentProp(name = "value")
    public void setValue(String newValue) {
        getHostView().setText(newValue);
    }

    /**
     * "text" is an alias of "value"; both end in TextView.setText.
     */
    @WXComponentProp(name = "text")
    public void setText(String newValue) {
        setValue(newValue);
    }

    /**
     * Maps a design size to pixels as value * screenWidth / 750, rounded up: "32px" on a
     * 1080-pixel-wide screen gives 32 * 1080 / 750 = 46.08, so 47. If parsing fails, the stack
     * trace is printed and WXUtils.getFloat of the raw value is used unscaled.
     */
    private int parseScaledSize(Object value) {
        try {
            return (int) Math.ceil((Float.parseFloat(value.toString().replace("px", "")) * WXViewUtils.getScreenWidth(getContext()
                    .getApplicationContext())) / 750f);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return (int) WXUtils.getFloat(value);
    }

    @Override
    protected boolean setProperty(String key, Object param) {
        try {
            TextView view = getHostView();
            String lower = null;
            // The lowercased text drives the cases below; a null param leaves it null.
            if(param != null) {
                lower = param.toString().toLowerCase();
            }
            // Without a host view, nothing is applied and false is returned before the base class
            // is asked.
            if(view == null){
                return false;
            }
            // Each known key returns true without reaching super, so the base class never sees it.
            // Only unknown keys, and known keys whose handling threw, fall through to
            // super.setProperty below.
            switch (key) {
                case "fontFamily":
                    if(lower != null) {
                        // The original casing is passed on, because the receiver matches family
                        // names with equals.
                        registerTypefaceObserver(param.toString());
                    }
                    return true;
                case "value":
                    setValue(param != null ? param.toString() : null);
                    return true;
                case "fontSize":
                    // A null value makes toString throw inside parseScaledSize, so its unscaled
                    // fallback is taken.
                    view.setTextSize(TypedValue.COMPLEX_UNIT_PX, parseScaledSize(lower));
                    return true;
                case "fontWeight":
                    // Bold applies for "bold" or a number above 500, for example "600" but not
                    // "500"; lighter weights leave the current typeface untouched rather than
                    // resetting it.
                    if (lower != null && ("bold".equals(lower) || WXUtils.getFloat(lower) > 500)) {
                        // An existing italic style is kept by switching to bold italic.
                        if(view.getTypeface() != null && view.getTypeface().getStyle() == Typeface.ITALIC){
                            view.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD_ITALIC));
                        }else {
                            view.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
                        }
                    }
                    return true;
                case "fontStyle":
                    // Null or "normal" resets to plain sans-serif, which also drops any bold set
                    // earlier.
                    if(lower == null || "normal".equals(lower)){
                        view.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
                        return true;
                    }
                    if ("italic".equals(lower)) {
                        // Italic keeps a bold style already on the view.
                        if(view.getTypeface() != null && view.getTypeface().getStyle() == Typeface.BOLD){
                            view.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD_ITALIC));
                        }else {
                            view.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.ITALIC));
                        }
                    }
                    return true;
                case "textDecoration":
                    // Underline and line-through only add paint flags; no value here clears them.
                    if ("underline".equals(lower)) {
                        view.getPaint().setUnderlineText(true);
                        view.invalidate();
                    } else if ("overline".equals(lower)) {
                        //TO DO Android未实现此功能
                    } else if ("line-through".equals(lower)) {
                        view.setPaintFlags(view.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        view.invalidate();
                    } else if ("blink".equals(lower)) {
                        //TO DO Android未实现此功能
                    }
                    return true;

                case "textAlign":
                    // Every horizontal choice except center and match-parent is paired with
                    // vertical centering.
                    if ("center".equals(lower)) {
                        view.setGravity(Gravity.CENTER);
                    } else if ("left".equals(lower)) {
                        view.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    } else if ("right".equals(lower)) {
                        view.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    } else if ("start".equals(lower)) {
                        view.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
                    } else if ("end".equals(lower)) {
                        view.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                    } else if ("match-parent".equals(lower)) {
                        view.setGravity(Gravity.FILL);
                    } else if ("justify".equals(lower)) {
                        //TO DO Android未实现此功能
                    }
                    return true;

                case "textOverflow":
                    // Accepted and ignored; returning true keeps it away from the base class.
                    return true;
                case "lines":
                    // The count is truncated toward zero, so "2.9" gives 2 lines.
                    view.setLines((int) WXUtils.getFloat(lower));
                    return true;
                case "lineHeight":
                    // Line spacing is an extra amount added to the current line height, so the
                    // target is reached by adding the difference: a scaled target of 60 with a
                    // current height of 47 adds 13 pixels.
                    view.setLineSpacing(parseScaledSize(lower) - view.getLineHeight(), 1f);
                    return true;
                case "color":
                    view.setTextColor(WXResourceUtils.getColor(lower));
                    return true;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.setProperty(key, param);
    }

    /**
     * Without an application context, it only logs a warning and leaves mFontFamily unchanged. The
     * receiver is created and registered on the first successful call only; later calls just
     * change the family it waits for.
     */
    private void registerTypefaceObserver(final String fontFamily) {
        if (WXEnvironment.getApplication() == null) {
            WXLogUtils.w("WXText", "ApplicationContent is null on register typeface observer");
            return;
        }
        mFontFamily = fontFamily;
        if (mTypefaceObserver == null) {
            mTypefaceObserver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String fontFamilyReceived = intent.getStringExtra("fontFamily");
                    // Only broadcasts whose "fontFamily" extra equals the latest requested family
                    // are acted on.
                    if (mFontFamily.equals(fontFamilyReceived)) {
                        FontDO fontDO = TypefaceUtil.getFontDO(fontFamilyReceived);
                        // The font must already be known to TypefaceUtil with a loaded typeface,
                        // and the host view must still exist; otherwise the broadcast is ignored.
                        if (fontDO == null || fontDO.getTypeface() == null || getHostView() == null) {
                            return;
                        }
                        TextView textView = getHostView();
                        if (textView != null) {
                            // The typeface goes onto the paint, and the following invalidate makes
                            // the view redraw with it.
                            textView.getPaint().setTypeface(fontDO.getTypeface());
                        }
                        textView.invalidate();
                    }
                }
            };
            LocalBroadcastManager.getInstance(WXEnvironment.getApplication()).registerReceiver(
                    mTypefaceObserver, new IntentFilter("type_face_available"));
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // Unregisters only when a receiver exists and the application is available; clearing the
        // field lets a later registerTypefaceObserver create a new receiver.
        if (WXEnvironment.getApplication() != null && mTypefaceObserver != null) {
            LocalBroadcastManager.getInstance(WXEnvironment.getApplication()).unregisterReceiver(
                    mTypefaceObserver);
            this.mTypefaceObserver = null;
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
