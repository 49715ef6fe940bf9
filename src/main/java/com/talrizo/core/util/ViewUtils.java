/*
 * Static helpers shared by UI code: dp and colour conversion, toasts that reuse one Toast through
 * a shared weak reference, soft keyboard show and hide, recursive view-tree walks that clear
 * images or scroll lists to the top, overlay dialogs with a timed dismiss, and bitmap mirroring.
 * Toasts and error messages are posted through BackgroundTask, and showError funnels into
 * showToast, so both share the same reused Toast. Showing the keyboard is deferred through
 * TimerUtil, while hiding it runs at once on the caller's thread.
 */
package com.talrizo.core.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.talrizo.core.AppAttrs;
import com.talrizo.core.app.AppConfig;
import com.talrizo.core.app.BaseActivity;
import com.talrizo.core.app.ViewHost;
import com.talrizo.core.bean.response.ResultUtils;
import com.talrizo.core.thread.BackgroundTask;
import com.talrizo.core.ui.recyclerview.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.TimerTask;

public class ViewUtils {

    /**
     * Shared by showToast and showToastRes. While the last Toast is still reachable, its text is
     * replaced and it is shown again, so rapid calls reuse one toast; once it has been collected,
     * a new one is made.
     */
    static WeakReference<Toast> toastRef;

    /**
     * Converts dp to pixels with the display density, rounding to nearest for non-negative input:
     * at density 2.0, 10.3 dp gives 20.6 + 0.5 = 21.1, which is cast to 21.
     */
    public static int dpToPx(final Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /** The colour of a text such as "#ff8800"; white when it is empty or bad. */
    public static int parseColor(String color) {
        try {
            // A null color also ends here, because trim throws before parsing and the catch
            // returns white.
            return android.graphics.Color.parseColor(color.trim());
        } catch (Exception e) {
            return android.graphics.Color.WHITE;
        }
    }

    public static int getDimenPixelSize(Context context, int id) {
        return context.getResources().getDimensionPixelSize(id);
    }

    /**
     * Does nothing for a null context or message; otherwise the toast is built and shown inside
     * the task posted to BackgroundTask.
     */
    public static void showToast(Context context, String message) {

        if(context == null || message == null) {
            return;
        }

        BackgroundTask.post(new Runnable() {
            @Override
            public void run() {
                Toast t = null;
                if(toastRef != null){
                    t = toastRef.get();
                }
                // The weak reference may have been cleared, so a fresh Toast is created and
                // becomes the shared one.
                if(t == null) {
                    t = Toast.makeText(context, message, Toast.LENGTH_SHORT);
                    toastRef = new WeakReference<Toast>(t);
                }else{
                    t.setText(message);
                }
                t.show();
            }
        });

    }

    /**
     * Same reuse scheme as showToast, but with a string resource id.
     */
    public static void showToastRes(final Context context, final int res) {

        if(context == null) {
            return;
        }

        BackgroundTask.post(new Runnable() {
            @Override
            public void run() {
                Toast t = null;
                if(toastRef != null){
                    t = toastRef.get();
                }
                if(t == null) {
                    t = Toast.makeText(context, res, Toast.LENGTH_SHORT);
                    toastRef = new WeakReference<Toast>(t);
                }else{
                    t.setText(res);
                }
                t.show();
            }
        });

    }

    /**
     * Shows the result's message, or a fixed default text when result or its message is null; the
     * final showToast posts again, so the toast passes through BackgroundTask twice.
     */
    public static void showError(final Context context, final ResultUtils result) {

        BackgroundTask.post(new Runnable() {
            @Override
            public void run() {
                String message = "网络出错，请重试！";
                if(result != null) {
                    if(result.getMessage() != null) {
                        message = result.getMessage();
                    }
                }
                showToast(context, message);
            }
        });

    }

    /**
     * Focus is requested at once, but the keyboard is requested 300 ms later through TimerUtil; a
     * null view does nothing.
     */
    public static void showKeyboard(final Activity activity, final View view) {
        if(view != null) {
            view.requestFocus();
            TimerUtil.schedule(new TimerTask() {
                @Override
                public void run() {
                    boolean show = true;
                    // Only a BaseActivity can report that it is no longer active, and then the
                    // keyboard is skipped; any other Activity gets the request unconditionally.
                    if(activity instanceof BaseActivity) {
                        if(!((BaseActivity)activity).isActive()) {
                            show = false;
                        }
                    }
                    if(show) {
                        // Failures from the input method service, including those from a null
                        // activity, are swallowed so the timer task does not throw.
                        try {
                            InputMethodManager inputMethodManager = (InputMethodManager)activity.getSystemService("input_method");
                            inputMethodManager.showSoftInput(view,0);
                            inputMethodManager.toggleSoftInput(2, 1);
                        }catch(Exception e) {

                        }
                    }
                }
            }, 300L);
        }
    }

    /**
     * Hides the keyboard using the window token of the activity's content view; any failure, such
     * as a null activity, is ignored.
     */
    public static void hideKeyboard(Activity activity) {


        try{
            InputMethodManager inputMethodManager = (InputMethodManager)activity.getSystemService("input_method");
            inputMethodManager.hideSoftInputFromWindow(activity.findViewById(android.R.id.content).getWindowToken(), 0);
        }catch(Exception e){

        }
    }

    /**
     * Walks the tree depth first and drops the bitmap of each ImageView unless its tag is the
     * string "keepImage"; other leaf views are left as they are.
     */
    public static void clearViewMemory(View view) {
        if(view instanceof android.widget.ImageView) {
            if(!"keepImage".equals(view.getTag())){
                ((android.widget.ImageView)view).setImageBitmap(null);
            }
        }else if (view instanceof ViewGroup){
            for(int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                clearViewMemory(((ViewGroup)view).getChildAt(i));
            }
        }

    }

    /**
     * Mixes two ARGB colours channel by channel, ratio1 weighting color1 and the rest weighting
     * color2: blending 0xFF000000 with 0xFFFFFFFF at 0.25 gives red 0*0.25 + 255*0.75 = 191.25,
     * cut to 191, so the result is 0xFFBFBFBF.
     */
    public static final int blendColors(int color1, int color2, float ratio1) {
        // Masking with 0xff after the shift drops the sign bits that the arithmetic shift copies
        // in from an opaque colour's high byte.
        int a1 = (color1 >> 24) & 0xff;
        int r1 = (color1 >> 16) & 0xff;
        int g1 = (color1 >> 8) & 0xff;
        int b1 = (color1 >> 0) & 0xff;

        int a2 = (color2 >> 24) & 0xff;
        int r2 = (color2 >> 16) & 0xff;
        int g2 = (color2 >> 8) & 0xff;
        int b2 = (color2 >> 0) & 0xff;

        float ratio2 = 1.0f - ratio1;

        // For ratio1 outside 0 to 1, a channel can leave 0..255, and its bits then spill into the
        // neighbouring channel when the parts are ORed together.
        int a3 = (int) (a1 * ratio1 + a2 * ratio2) << 24;
        int r3 = (int) (r1 * ratio1 + r2 * ratio2) << 16;
        int g3 = (int) (g1 * ratio1 + g2 * ratio2) << 8;
        int b3 = (int) (b1 * ratio1 + b2 * ratio2);

        return a3 | r3 | g3 | b3;
    }

    /**
     * The shorter overloads fill in 2000 ms and a true flag before reaching the four-argument
     * version.
     */
    public static final Dialog showDialog(final ViewHost host, final View view) {
        return showDialog(host, view, true);
    }

    public static final Dialog showDialog(final ViewHost host, final View view, long mills) {
        return showDialog(host, view, mills, true);
    }

    public static final Dialog showDialog(final ViewHost host, final View view, boolean cancelable) {
        return showDialog(host, view, 2000L, cancelable);
    }

    /**
     * Uses the full-screen translucent theme when AppConfig reports full screen. With the flag
     * true, back and outside touches are turned off and a dismiss is posted after mills; with it
     * false, neither is done and the caller must dismiss. Any failure during setup or show is
     * swallowed and the dialog is still returned.
     */
    public static final Dialog showDialog(final ViewHost host, final View view, long mills, boolean cancelable) {
        int theme = AppConfig.getInstance().isFullScreen() ? AppAttrs.style.Theme_AppCompat_Light_Translucent_NoActionBar_FullScreen : AppAttrs.style.Theme_AppCompat_Light_Translucent_NoActionBar;
        final Dialog dialog = new Dialog(host.getContext(), theme);
        try{
            dialog.setContentView(view);
            dialog.getWindow().setWindowAnimations(AppAttrs.style.dialogAnim);
            if(cancelable) {
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);
            }
            dialog.show();
            if(cancelable) {
                BackgroundTask.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            dialog.dismiss();
                        } catch(Exception e) {
                            // Nothing to do
                        }
                    }
                }, mills);
            }
        }catch(Exception e) {
            // Nothing to do
        }
        return dialog;
    }

    /**
     * Depth-first search that scrolls the first RecyclerView it finds to item 0 and returns true.
     * The search stops there, so later lists in the tree and lists nested inside that RecyclerView
     * are left alone. False means v was null or no RecyclerView was found.
     */
    public static final boolean scrollRecyclersToTop(View v) {
        boolean scrolled = false;
        if(v == null) {
            return false;
        }

        if(v instanceof RecyclerView) {
            ((RecyclerView)v).scrollToItem(0);
            return true;
        }
        if(v instanceof ViewGroup) {
            for(int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if(scrollRecyclersToTop(((ViewGroup) v).getChildAt(i))) {
                    scrolled = true;
                    break;
                }
            }
        }
        return scrolled;
    }

    public static final void logError(String name, Throwable t) {
    }


    /**
     * Draws the bitmap flipped vertically, through a matrix scaled by -1 on y, into a new
     * ARGB_8888 bitmap of the same size, then draws a gradient rectangle over it in DST_IN mode.
     */
    public static Bitmap reflectBitmap(Context context, Bitmap bitmap)   {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.preScale(1, -1);
        Bitmap reflectionImage = Bitmap.createBitmap(bitmap, 0,0,width, height,
                matrix, false);
        Bitmap bitmapWithReflection = Bitmap.createBitmap(width,
                (height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapWithReflection);
        canvas.drawRect(0, 0, width, height, new Paint());
        canvas.drawBitmap(reflectionImage, 0, 0, null);

        Paint defaultPaint = new Paint();
        defaultPaint.setShader(new LinearGradient(0,height,0,height,
                0x70ffffff, 0x00ffffff,
                Shader.TileMode.MIRROR));
        defaultPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawRect(0, 0, width, height, defaultPaint);

        return bitmapWithReflection;
    }
}
