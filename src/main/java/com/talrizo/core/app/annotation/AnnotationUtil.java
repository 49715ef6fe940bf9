/*
 * Binds a host object to an Android view tree by reflection over annotations on its own class and
 * its superclasses, stopping at the first framework activity or fragment base. Fields marked
 * BindView receive views looked up by id or resource name, BindObj fields get fresh instances, and
 * BindController fields get ViewController instances that are attached to a container view and
 * bound with saved state. Methods marked BindClick or BindLongClick become click or long-click
 * targets on the views they name. Each bind call has a matching unbind call that clears fields or
 * listeners. inflateRootView reads BindLayout to build a root view, and bindController uses it for
 * each controller's own layout.
 */
package com.talrizo.core.app.annotation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talrizo.core.app.ViewController;
import com.talrizo.core.app.ViewHost;
import com.talrizo.core.util.ViewUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds no state of its own; every result comes from reflection over the host passed in at each
 * call.
 */
@Keep
public class AnnotationUtil {

    /**
     * Walks from the host's runtime class up its superclass chain and stops at the first class
     * isClassSupport rejects, so framework base classes are never scanned. With reverse false the
     * most-derived class comes first; with reverse true each class is inserted at index 0, which
     * puts the base-most class first. A null host gives an empty list.
     */
    @Keep
    private static List<Class<?>> getSupportClass(Object host, boolean reverse) {
        List<Class<?>> classes = new ArrayList<Class<?>>();
        if (host != null) {
            Class<?> c = host.getClass();
            while (isClassSupport(c)) {
                if (reverse) {
                    classes.add(0, c);
                } else {
                    classes.add(c);
                }
                c = c.getSuperclass();
            }
        }
        return classes;
    }

    /**
     * isAssignableFrom(X.class) is true when c is X or any supertype of X, so the walk stops at
     * Object, the activity and fragment classes, and any of their ancestors such as Context.
     * Example: for a host class H that extends AppCompatActivity directly, only H is scanned.
     */
    @Keep
    private static boolean isClassSupport(Class<?> c) {
        return !(c == null || c.isAssignableFrom(Object.class) || c.isAssignableFrom(AppCompatActivity.class) || c.isAssignableFrom(FragmentActivity.class) || c.isAssignableFrom(Activity.class) || c.isAssignableFrom(Fragment.class)) && c != null;
    }

    /**
     * Scans the declared fields of each class from getSupportClass, private ones included, with
     * subclass fields before superclass fields. A field carrying more than one of the requested
     * annotations is added once per match. If reflection throws, the error is logged and the
     * fields collected so far are returned. Passing no annotation classes gives an empty list.
     */
    @Keep
    private static List<Field> getFields(Object host, Class<? extends Annotation>... classes) {
        List<Field> fields = new ArrayList<Field>();
        if (classes != null && classes.length > 0) {
            try {
                List<Class<?>> list = getSupportClass(host, false);
                for (Class<?> c : list) {
                    Field[] declaredFields = c.getDeclaredFields();
                    if (declaredFields != null && declaredFields.length > 0) {
                        for (Field f : declaredFields) {
                            for (Class<? extends Annotation> annotationClass : classes) {
                                if (f.isAnnotationPresent(annotationClass)) {
                                    fields.add(f);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                ViewUtils.logError("getFields", e);
            }
        }
        return fields;
    }

    /**
     * Same scan as getFields but over declared methods. bindClick and unbindClick pass both click
     * annotations, so a method annotated with both appears twice in the result.
     */
    @Keep
    private static List<Method> getMethods(Object host, Class<? extends Annotation>... classes) {
        List<Method> methods = new ArrayList<Method>();
        if (classes != null && classes.length > 0) {
            try {
                List<Class<?>> list = getSupportClass(host, false);
                for (Class<?> c : list) {
                    Method[] declaredMethods = c.getDeclaredMethods();
                    if (declaredMethods != null && declaredMethods.length > 0) {
                        for (Method m : declaredMethods) {
                            for (Class<? extends Annotation> annotationClass : classes) {
                                if (m.isAnnotationPresent(annotationClass)) {
                                    methods.add(m);
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                ViewUtils.logError("getMethods", e);
            }
        }
        return methods;
    }

    /**
     * getIdentifier returns 0 for an unknown name, so callers must pass the result through
     * isIdAvailable. View.NO_ID is returned only when the lookup itself throws, for example on a
     * null context.
     */
    @Keep
    private static int getResIdForLayoutByName(Context context, String name) {
        try {
            return context.getResources().getIdentifier(name, "layout", context.getPackageName());
        } catch (Exception e) {
            ViewUtils.logError("getResIdForLayoutByName", e);
        }
        return View.NO_ID;
    }

    /**
     * Same lookup as the layout version but among id resources; it is used for view, click and
     * controller ids.
     */
    @Keep
    private static int getResIdForViewByName(Context context, String name) {
        try {
            return context.getResources().getIdentifier(name, "id", context.getPackageName());
        } catch (Exception e) {
            ViewUtils.logError("getResIdForViewByName", e);
        }
        return View.NO_ID;
    }

    /**
     * Treats -1 (View.NO_ID, the value returned when a lookup fails) and 0 as missing; every other
     * int counts as usable.
     */
    @Keep
    private static boolean isIdAvailable(int id) {
        // getIdentifier gives 0 for a name it does not find.
        return id != View.NO_ID && id != 0;
    }

    /**
     * Unboxes in the collection's iteration order. With the LinkedHashSet built by the click-id
     * helpers, that is insertion order.
     */
    @Keep
    private static int[] toArray(Collection<Integer> collection) {
        int[] array = new int[collection.size()];
        int i = 0;
        for (Integer e : collection) {
            array[i++] = e;
        }
        return array;
    }

    /**
     * When names are given, merges the literal ids from value() with the ids resolved from the
     * names, literal ids first, dropping duplicates and names that resolve to nothing. Example:
     * value {5, 7} and names {"ok", "bad"}, where "ok" resolves to 7 and "bad" to 0, gives {5, 7}.
     * With no names the value() array is returned as is, and the caller filters out unusable ids.
     */
    @Keep
    private static int[] getBindClickIds(Context context, BindClick bindClick) {
        int[] ids;
        String[] names = bindClick.name();
        if (names != null && names.length > 0) {
            Set<Integer> set = new LinkedHashSet<Integer>();
            if (bindClick.value() != null) {
                for (int x : bindClick.value()) {
                    set.add(x);
                }
            }
            for (String name : names) {
                int id = getResIdForViewByName(context, name);
                if (isIdAvailable(id)) {
                    set.add(id);
                }
            }
            ids = toArray(set);
        } else {
            ids = bindClick.value();
        }
        return ids;
    }

    /**
     * Same merge as getBindClickIds, read from the long-click annotation.
     */
    @Keep
    private static int[] getBindLongClickIds(Context context, BindLongClick bindClick) {
        int[] ids;
        String[] names = bindClick.name();
        if (names != null && names.length > 0) {
            Set<Integer> set = new LinkedHashSet<Integer>();
            if (bindClick.value() != null) {
                for (int x : bindClick.value()) {
                    set.add(x);
                }
            }
            for (String name : names) {
                int id = getResIdForViewByName(context, name);
                if (isIdAvailable(id)) {
                    set.add(id);
                }
            }
            ids = toArray(set);
        } else {
            ids = bindClick.value();
        }
        return ids;
    }

    /**
     * A usable literal value wins, and the name is looked up only when the value is 0 or -1. If
     * the name is empty too, the unusable literal is returned and the caller's isIdAvailable check
     * skips the field. Example: value 0 with name "title" returns the id resource named title, or
     * 0 if none exists.
     */
    @Keep
    private static int getBindViewId(Context context, BindView bindLayout) {
        int id = bindLayout.value();
        if ( ! isIdAvailable(id) ) {
            String name = bindLayout.name();
            if (name != null && name.length() > 0) {
                id = getResIdForViewByName(context, name);
            }
        }
        return id;
    }

    /**
     * Same precedence as getBindViewId, but the name is looked up among layout resources.
     */
    @Keep
    private static int getBindLayoutId(Context context, BindLayout bindLayout) {
        int id = bindLayout.value();
        if ( ! isIdAvailable(id) ) {
            String name = bindLayout.name();
            if (name != null && name.length() > 0) {
                id = getResIdForLayoutByName(context, name);
            }
        }
        return id;
    }

    /**
     * Same precedence for a controller's container view, with the name looked up among id
     * resources.
     */
    @Keep
    private static int getBindViewId(Context context, BindController bindController) {
        int id = bindController.value();
        if ( ! isIdAvailable(id) ) {
            String name = bindController.name();
            if (name != null && name.length() > 0) {
                id = getResIdForViewByName(context, name);
            }
        }
        return id;
    }

    /**
     * Clears the click or long-click listener on every view under view that an annotated method of
     * host names, and skips ids whose view isn't found. A method with both annotations is treated
     * only as BindClick, as in bindClick. A failure for one method is logged and the loop goes on
     * to the next.
     */
    @Keep
    public static void unbindClick(final Object host, View view) {
        if (host != null && view != null) {
            final List<Method> methods = getMethods(host, BindClick.class, BindLongClick.class);
            for (final Method method : methods) {
                try {
                    method.setAccessible(true);
                    if (method.isAnnotationPresent(BindClick.class)) {
                        BindClick bindClick = method.getAnnotation(BindClick.class);
                        int[] ids = getBindClickIds(view.getContext(), bindClick);
                        if (ids.length > 0) {
                            for (int id : ids) {
                                if (isIdAvailable(id)) {
                                    final View v = view.findViewById(id);
                                    if (v != null) {
                                        v.setOnClickListener(null);
                                    }
                                }
                            }
                        }
                    } else if (method.isAnnotationPresent(BindLongClick.class)) {
                        BindLongClick bindClick = method.getAnnotation(BindLongClick.class);
                        int[] ids = getBindLongClickIds(view.getContext(), bindClick);
                        if (ids.length > 0) {
                            for (int id : ids) {
                                if (isIdAvailable(id)) {
                                    final View v = view.findViewById(id);
                                    if (v != null) {
                                        v.setOnLongClickListener(null);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    ViewUtils.logError("unbindClick", e);
                }
            }
        }
    }

    /**
     * Resolves the ids of every annotated method and sets a listener on each matching descendant
     * of view, replacing any listener already set there. The listener keeps references to host and
     * the method until unbindClick clears it or the view is released.
     */
    @Keep
    public static void bindClick(final Object host, View view) {
        if (host != null && view != null) {
            final List<Method> methods = getMethods(host, BindClick.class, BindLongClick.class);
            for (final Method method : methods) {
                try {
                    if (method.isAnnotationPresent(BindClick.class)) {
                        BindClick bindClick = method.getAnnotation(BindClick.class);
                        int[] ids = getBindClickIds(view.getContext(), bindClick);
                        if (ids.length > 0) {
                            for (int id : ids) {
                                if (isIdAvailable(id)) {
                                    final View v = view.findViewById(id);
                                    if (v != null) {
                                        v.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                try {
                                                    // The target method is invoked with exactly one
                                                    // argument, the clicked view, so it must take a
                                                    // single View parameter. Any invocation error,
                                                    // including one thrown by the method itself, is
                                                    // swallowed without logging.
                                                    method.setAccessible(true);
                                                    method.invoke(host, v);
                                                } catch (Exception e) {
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    } else if (method.isAnnotationPresent(BindLongClick.class)) {
                        BindLongClick bindClick = method.getAnnotation(BindLongClick.class);
                        int[] ids = getBindLongClickIds(view.getContext(), bindClick);
                        if (ids.length > 0) {
                            for (int id : ids) {
                                if (isIdAvailable(id)) {
                                    final View v = view.findViewById(id);
                                    if (v != null) {
                                        v.setOnLongClickListener(new View.OnLongClickListener() {
                                            @Override
                                            public boolean onLongClick(View v) {
                                                try {
                                                    method.setAccessible(true);
                                                    method.invoke(host, v);
                                                } catch (Exception e) {
                                                }
                                                // The long click is reported as consumed even when
                                                // the invocation failed, so the view never falls
                                                // back to its default long-click handling.
                                                return true;
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    ViewUtils.logError("bindClick", e);
                }
            }
        }
    }

    /**
     * Uses whatever view the host returns at call time. A null view makes this a no-op because of
     * the check in the two-argument overload, so call it after the host's view exists.
     */
    @Keep
    public static void bindClick(final ViewHost host) {
        bindClick(host, host.getView());
    }

    /**
     * Sets every BindView field to null whatever its current value. A null host finds no fields
     * and does nothing.
     */
    @Keep
    public static void unbindView(final Object host) {
        final List<Field> fields = getFields(host, BindView.class);
        for (final Field f : fields) {
            try {
                f.setAccessible(true);
                f.set(host, null);
            } catch (Exception e) {
                ViewUtils.logError("unbindView", e);
            }
        }
    }

    /**
     * Each BindView field gets the descendant of view that has its resolved id. A field whose id
     * doesn't resolve, or whose view isn't found, keeps its current value.
     */
    @Keep
    public static void bindView(final Object host, View view) {
        if (host != null && view != null) {
            final List<Field> fields = getFields(host, BindView.class);
            for (final Field f : fields) {
                try {
                    BindView bindLayout = f.getAnnotation(BindView.class);
                    int id = getBindViewId(view.getContext(), bindLayout);
                    if (isIdAvailable(id)) {
                        final View v = view.findViewById(id);
                        if (v != null) {
                            // If the field's type can't hold the found view, set throws
                            // IllegalArgumentException. The empty catch below swallows it without
                            // logging and leaves the field unchanged.
                            f.setAccessible(true);
                            f.set(host, v);
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Convenience overload that, like bindClick(ViewHost), reads the host's view at call time.
     */
    @Keep
    public static void bindView(final ViewHost host) {
        bindView(host, host.getView());
    }

    /**
     * Looks for BindLayout starting at the host's own class and moving up the supported chain, so
     * the most-derived annotated class decides the layout. The view is inflated with attachToRoot
     * false: parent only supplies layout parameters, and the caller must add the result itself.
     * Returns null when no class is annotated or the id doesn't resolve.
     */
    @Keep
    public static View inflateRootView(final Context context, final Object host, ViewGroup parent) {
        try {
            Class<?> aClass = host.getClass();
            BindLayout bindLayout = null;
            while (bindLayout == null && isClassSupport(aClass)) {
                bindLayout = aClass.getAnnotation(BindLayout.class);
                aClass = aClass.getSuperclass();
            }
            if (bindLayout != null) {
                int id = getBindLayoutId(context, bindLayout);
                if (isIdAvailable(id)) {
                    LayoutInflater inflater = LayoutInflater.from(context);
                    return inflater.inflate(id, parent, false);
                }
            }
        } catch (Exception e) {
            // Unlike the other helpers, this method rethrows its failures wrapped in
            // RuntimeException, so a null host or an inflation error reaches the caller.
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return null;
    }

    /**
     * Nulls every BindObj field, undoing bindObj.
     */
    @Keep
    public static void unbindObj(Object host) {
        final List<Field> fields = getFields(host, BindObj.class);
        for (final Field f : fields) {
            try {
                f.setAccessible(true);
                f.set(host, null);
            } catch (Exception e) {
                ViewUtils.logError("unbindObj", e);
            }
        }
    }

    /**
     * Each BindObj field gets a new instance from its declared type's no-arg constructor, private
     * ones included, replacing any existing value. Interfaces, abstract types and types without a
     * no-arg constructor fail; the error is logged and the field is left as it was.
     */
    @Keep
    public static void bindObj(Object host) {
        final List<Field> fields = getFields(host, BindObj.class);
        for (final Field f : fields) {
            try {
                f.setAccessible(true);
                Class<?> type = f.getType();
                Constructor<?> declaredConstructor = type.getDeclaredConstructor();
                declaredConstructor.setAccessible(true);
                f.set(host, declaredConstructor.newInstance());
            } catch (Exception e) {
                ViewUtils.logError("bindObj", e);
            }
        }
    }

    /**
     * Calls unbind on every ViewController currently held in a BindController field. The fields
     * keep their references, and a failure in one controller does not stop the others.
     */
    @Keep
    public static final void unbindController(final Object obj) {
        List<ViewController> allControllers = getAllControllers(obj);
        for (ViewController controller : allControllers) {
            try {
                controller.unbind();
            } catch (Exception e) {
                ViewUtils.logError("unbindController", e);
            }
        }
    }

    /**
     * Passes the host's view and saved state as read at call time.
     */
    @Keep
    public static final List<ViewController> bindController(final ViewHost host) {
        return bindController(host, host.getView(), host.getSavedInstanceState());
    }

    /**
     * For each BindController field whose declared type is a ViewController, reuses the instance
     * already in the field or creates one with the no-arg constructor, and stores it before
     * anything else. The container view is found by the annotation's id or name. If it is a
     * ViewGroup, the controller's own BindLayout view is inflated and appended to it. The
     * controller is then bound to the container with the saved state. Fields of other types are
     * skipped.
     */
    @Keep
    public static final List<ViewController> bindController(final Object host, View view, Bundle savedInstanceState) {
        List<ViewController> viewControllers = new ArrayList<ViewController>();
        final List<Field> fields = getFields(host, BindController.class);
        for (final Field f : fields) {
            try {
                f.setAccessible(true);
                Class<ViewController> vcClass = ViewController.class;
                Class<?> type = f.getType();
                if (vcClass.isAssignableFrom(type)) {
                    Object o = f.get(host);
                    if (o == null) {
                        Constructor<?> declaredConstructor = type.getDeclaredConstructor();
                        declaredConstructor.setAccessible(true);
                        o = declaredConstructor.newInstance();
                        f.set(host, o);
                    }
                    BindController bindClick = f.getAnnotation(BindController.class);
                    int id = getBindViewId(view.getContext(), bindClick);
                    if (isIdAvailable(id)) {
                        final View v = view.findViewById(id);
                        if (v != null) {
                            ViewController c = (ViewController) o;
                            if (v instanceof ViewGroup) {
                                View r = AnnotationUtil.inflateRootView(view.getContext(), c, (ViewGroup) v);
                                if (r != null) {
                                    ((ViewGroup) v).addView(r);
                                }
                            }
                            ((ViewController) o).bind(v, savedInstanceState);
                        }
                    }
                    // The controller is returned even when its container id didn't resolve or its
                    // view wasn't found, in which case it was never bound. If an earlier step
                    // throws, as with a null view or a RuntimeException from inflateRootView, the
                    // controller may already be stored in the field but is left out of the list.
                    viewControllers.add((ViewController) o);
                }
            } catch (Exception e) {
                ViewUtils.logError("bindController", e);
            }
        }
        return viewControllers;
    }

    /**
     * Collects the current values of BindController fields without creating anything. Null values
     * and values that aren't ViewController instances are skipped, so before bindController runs
     * the list can be empty.
     */
    public static final List<ViewController> getAllControllers(final Object obj) {
        List<ViewController> viewControllers = new ArrayList<ViewController>();
        final List<Field> fields = getFields(obj, BindController.class);
        for (final Field f : fields) {
            try {
                f.setAccessible(true);
                Object o = f.get(obj);
                if (o instanceof ViewController) {
                    viewControllers.add((ViewController) o);
                }
            } catch (Exception e) {
                ViewUtils.logError("getAllControllers", e);
            }
        }
        return viewControllers;
    }
}
