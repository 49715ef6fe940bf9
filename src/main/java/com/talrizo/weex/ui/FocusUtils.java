/*
 * Turns the raw attribute strings of FocusProps into settings on a component's host view. Flag
 * attributes pass through isTruthy or a keyword match. Next-focus attributes are resolved by name
 * to id resources and applied only when one is found. Every apply method dereferences the host
 * view, so it must exist before they run.
 */
package com.talrizo.weex.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import com.taobao.weex.ui.component.WXComponent;
import com.taobao.weex.ui.flat.WidgetContainer;

public class FocusUtils {
    /**
     * Unwraps ContextWrapper layers through getBaseContext until an Activity appears, and returns
     * null once the chain reaches a context that is not a wrapper.
     */
    public static final Activity findActivity(Context context){
        if(context instanceof Activity) return (Activity) context;
        Object current = context;
        while(current instanceof ContextWrapper){
            current = ((ContextWrapper)current).getBaseContext();
            if(current instanceof Activity) return (Activity) current;
        }
        return null;
    }

    public static final int getResourceId(Context context, String idSymbol){
        if(idSymbol!=null){
            try {
                // Looks the name up as an "id" resource in the app's own package; getIdentifier
                // yields 0 when no such id exists, and a thrown error also falls through to 0.
                return context.getResources().getIdentifier(idSymbol, "id", context.getPackageName());
            }catch (Throwable ex){
                ;
            }
        }
        return 0;
    }

    /**
     * Climbs from the host view through every parent that is a View, so the result is true if the
     * view or any ancestor holds focus. A null component or host view gives false.
     */
    public static final boolean hasFocusInHierarchy(WXComponent component){
        if(component!=null && component.getHostView()!=null){
            View view = component.getHostView();
            while(view!=null){
                if(view.isFocused()) return true;
                if(view.getParent() instanceof View)
                    view = (View) view.getParent();
                else
                    break;
            }
            return false;
        }
        return false;
    }


    public static boolean isTruthy(String value){
        // Accepts "1", and "true" or "yes" in any case; anything else, null included, is false.
        return value!=null && (value.equals("1") || value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes"));
    }

    public static boolean matchesAny(String value, String... candidates){
        if(value!=null && candidates!=null && candidates.length>0)
            for(final String candidate : candidates)
                if(value.equalsIgnoreCase(candidate))
                    return true;
        return false;
    }

    public static final void applyFocusable(final WXComponent component, String value){
        // The attribute's own name also counts as true, so focusable="focusable" enables it, and
        // touch-mode focusability always gets the same value.
        final boolean focusable = isTruthy(value) || matchesAny(value, "focusable");
        component.getHostView().setFocusable(focusable);
        component.getHostView().setFocusableInTouchMode(focusable);
    }

    public static final void applyAutoFocus(final WXComponent component, String value){
        final boolean autoFocus = isTruthy(value) || matchesAny(value, "focus", "autoFocus");
        if(autoFocus) {

            //--- force change and invoke changeListener
            component.getHostView().requestFocus();
            // For containers the focus-change listener is replayed at 150 ms and again at 300 ms
            // with the view's current focus state. A missing listener or any error is printed and
            // ignored.
            if(component instanceof WidgetContainer) {

                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        try{
                            component.getHostView().getOnFocusChangeListener().onFocusChange(component.getHostView(), component.getHostView().isFocused());
                        }catch(Throwable ex){
                            ex.printStackTrace();
                        }
                    }
                };

                component.getHostView().postDelayed(runnable, 150);
                component.getHostView().postDelayed(runnable, 300);
            }
        }
    }

    public static final void applyDuplicateParentState(final WXComponent component, String value){
        final boolean duplicateParentState = isTruthy(value) || matchesAny(value, "duplicateParentState");
        component.getHostView().setDuplicateParentStateEnabled(duplicateParentState);
    }

    public static final void applyNextFocusUp(final WXComponent component, String value){
        final View view = component.getHostView();
        // An unresolved or null name gives 0, which leaves the existing next-focus id unchanged;
        // the other three directions follow the same rule.
        final int resId = getResourceId(view.getContext(), value);
        if(resId!=0) view.setNextFocusUpId(resId);
    }

    public static final void applyNextFocusDown(final WXComponent component, String value){
        final View view = component.getHostView();
        final int resId = getResourceId(view.getContext(), value);
        if(resId!=0) view.setNextFocusDownId(resId);
    }

    public static final void applyNextFocusLeft(final WXComponent component, String value){
        final View view = component.getHostView();
        final int resId = getResourceId(view.getContext(), value);
        if(resId!=0) view.setNextFocusLeftId(resId);
    }

    public static final void applyNextFocusRight(final WXComponent component, String value){
        final View view = component.getHostView();
        final int resId = getResourceId(view.getContext(), value);
        if(resId!=0) view.setNextFocusRightId(resId);
    }

}
