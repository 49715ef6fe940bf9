/*
 * Keeps its own stack of Robolectric ActivityControllers and moves it forward in run. Each pass
 * advances the main looper, takes in the activities the top screen started, closes finishing ones
 * (handing results and restarts to the screen below), gives focus to the top window, and advances
 * videos. windows() decides what counts as shown, and press, visibleTexts, describe and screenshot
 * all read from it.
 */
package com.talrizo.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Runs the app's screens as an Android TV would: an activity that a screen starts is created and
 * shown on top, one that finishes is closed and the one below comes back (with its result).
 * Main-looper time passes along with real time, so the app's timers and network answers arrive.
 * There is no touch screen: keys go through the window of the top screen or of the dialog over
 * it, which moves the focus when the app leaves an arrow key unhandled. With playVideos, each
 * video that a shown VideoView is given is prepared, plays and ends as a player would.
 */
public class AppDriver {

    /** A video given to a VideoView: the source object, and how far it has played. */
    static class Playback {
        /**
         * Compared by identity with the shadow's current source, so giving the view any new source
         * object counts as a new video.
         */
        final Object source;
        /**
         * Preparation is reported 300 ms after this time.
         */
        final long opened = SystemClock.uptimeMillis();
        boolean prepared;
        boolean ended;
        boolean stopped;
        /**
         * Milliseconds played, clamped to videoMillis.
         */
        long position;

        Playback(Object source) {
            this.source = source;
        }
    }

    /**
     * One started screen: its controller, the intent it was started with, and its request code.
     * Launches use -1, so closing them never delivers a result.
     */
    static class Entry {
        final ActivityController<? extends Activity> controller;
        final Intent intent;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, Intent intent, int requestCode) {
            this.controller = controller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    /**
     * Bottom first, so the last entry is the top screen.
     */
    private final List<Entry> stack = new ArrayList<Entry>();
    private final List<Class<?>> history = new ArrayList<Class<?>>();
    /**
     * Weak keys, so the VideoViews of destroyed screens do not stay in the map.
     */
    private final Map<VideoView, Playback> playbacks = new WeakHashMap<VideoView, Playback>();
    /**
     * -1 turns playback off. playVideos still advances lastTick then, so turning it on later does
     * not produce one huge first step.
     */
    private long videoMillis = -1;
    private long lastTick = SystemClock.uptimeMillis();
    /**
     * The window that last received windowFocusChanged(true); used to send the matching loss when
     * the top window changes.
     */
    private View focusedWindow;
    /**
     * How many toasts describe has already reported, so each call shows only newer toasts.
     */
    private int toastsSeen;

    public AppDriver() {
        // Touch mode is turned off so that views take focus as they do under D-pad navigation.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
    }

    /** From now on each video plays for the given time, then ends. */
    public AppDriver playVideos(long millis) {
        videoMillis = millis;
        return this;
    }

    public AppDriver launch(Class<? extends Activity> cls, Intent intent) {
        start(cls, intent, -1);
        return this;
    }

    public Activity top() {
        // Null when no screen is left.
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** Every activity class started so far, in order. */
    public List<Class<?>> history() {
        return history;
    }

    /**
     * The windows of the top screen, bottom first: its own, then the dialogs over it (those of
     * the screens below stay under it; one whose screen is gone stays on top).
     */
    public List<View> windows() {
        List<View> out = new ArrayList<View>();
        if (top() == null) {
            return out;
        }
        out.add(top().getWindow().getDecorView());
        // Collects the window tokens of all stacked screens and then drops the top one's. Dialogs
        // of the top screen pass the filter, those of screens below are held back, and windows
        // whose screen has left the stack pass as well.
        List<IBinder> below = new ArrayList<IBinder>();
        for (Entry e : stack) {
            below.add(e.controller.get().getWindow().getAttributes().token);
        }
        below.remove(below.size() - 1);
        for (View v : WindowManagerGlobal.getInstance().getWindowViews()) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) v.getLayoutParams();
            // Activity windows are skipped because the top screen's decor view is already first in
            // the list. The others keep the order of WindowManagerGlobal's window list.
            if (v.getVisibility() == View.VISIBLE && lp.type != WindowManager.LayoutParams.TYPE_BASE_APPLICATION && !below.contains(lp.token)) {
                out.add(v);
            }
        }
        return out;
    }

    private View topWindow() {
        List<View> w = windows();
        return w.isEmpty() ? null : w.get(w.size() - 1);
    }

    /** The window on top has the input focus, as the window manager gives it. */
    private void focusTopWindow() {
        View window = topWindow();
        // Acts only on a change, so the old window loses focus before the new one gains it. A
        // window whose view root is already gone is not told anything.
        if (window != focusedWindow) {
            if (focusedWindow != null && focusedWindow.getViewRootImpl() != null) {
                focusedWindow.getViewRootImpl().windowFocusChanged(false);
            }
            if (window != null) {
                window.getViewRootImpl().windowFocusChanged(true);
            }
            focusedWindow = window;
        }
    }

    private void start(Class<? extends Activity> cls, Intent intent, int requestCode) {
        if (!stack.isEmpty()) {
            top().getWindow();
            // The screen being covered is paused and stopped before the new one is created, as on
            // a device.
            stack.get(stack.size() - 1).controller.pause().stop();
        }
        history.add(cls);
        // setup runs the whole start of the new activity, through resume and making it visible.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
        stack.add(new Entry(c, intent, requestCode));
    }

    /** Lets the app run for the given time. */
    @SuppressWarnings("unchecked")
    public void run(long millis) throws Exception {
        // The deadline is in wall-clock time while each pass advances the looper by 10 ms and
        // sleeps 10 ms, so looper time keeps roughly with real time and background network threads
        // have real time to answer.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (!stack.isEmpty()) {
                ShadowActivity.IntentForResult next;
                // Only the top activity's queue is read. A plain startActivity arrives here too,
                // with request code -1.
                while ((next = shadowOf(top()).getNextStartedActivityForResult()) != null) {
                    Intent intent = next.intent;
                    // Implicit intents name no component, so there is no class to build and they
                    // are dropped.
                    if (intent.getComponent() == null) {
                        continue;
                    }
                    Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
                    // With CLEAR_TOP and the class already on the stack, the screens above it are
                    // closed without results or restarts, and the intent goes to that screen's
                    // onNewIntent instead of creating a new one.
                    if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && indexOf(cls) >= 0) {
                        while (top().getClass() != cls) {
                            close(stack.remove(stack.size() - 1), false);
                        }
                        stack.get(stack.size() - 1).controller.newIntent(intent);
                        continue;
                    }
                    start(cls, intent, next.requestCode);
                }
            }
            // Scans from the top down, so removals do not shift the indexes still to visit. i
            // equals the new size only when the removed entry was the last, so only the top
            // screen's close hands its result to the one below and restarts it. For example, with
            // [Main, Exit] and Exit finishing at i = 1, the size becomes 1 and Main is restarted.
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).controller.get().isFinishing()) {
                    close(stack.remove(i), i == stack.size());
                }
            }
            focusTopWindow();
            playVideos();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        // A final idle runs whatever became due in the last pass.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Plays the videos of the shown VideoViews as the platform player does: a video set on the
     * view is prepared, advances while started, and ends after videoMillis; stopPlayback drops it.
     */
    private void playVideos() {
        long now = SystemClock.uptimeMillis();
        long step = now - lastTick;
        lastTick = now;
        if (videoMillis < 0) {
            return;
        }
        List<VideoView> views = new ArrayList<VideoView>();
        for (View w : windows()) {
            collect(w, VideoView.class, views);
        }
        for (VideoView v : views) {
            ShadowVideoView shadow = shadowOf(v);
            // The video source is read from the shadow's private fields by reflection, preferring
            // a path over a URI.
            Object source = ReflectionHelpers.getField(shadow, "path");
            source = source != null ? source : ReflectionHelpers.getField(shadow, "uri");
            Playback p = playbacks.get(v);
            if (p == null || p.source != source) {
                // a video was set: it is prepared anew, whatever played before
                playbacks.put(v, p = new Playback(source));
                // A view stopped earlier is still in the STOP state. Resetting its state keeps the
                // new source from being treated as stopped by the check below.
                if (shadow.getCurrentVideoState() == ShadowVideoView.STOP) {
                    ReflectionHelpers.setField(shadow, "currentState", -1);
                }
            }
            // A view with no source, or a playback already stopped, stays idle until a new source
            // is set.
            if (source == null || p.stopped) {
                continue;
            }
            if (shadow.getCurrentVideoState() == ShadowVideoView.STOP) {
                p.stopped = true;
                continue;
            }
            // 300 ms after the video is opened, the duration is set to videoMillis and onPrepared
            // is called with a null player, so listeners get no MediaPlayer.
            if (!p.prepared && now - p.opened >= 300) {
                p.prepared = true;
                shadow.setDuration((int) videoMillis);
                if (shadow.getOnPreparedListener() != null) {
                    shadow.getOnPreparedListener().onPrepared(null);
                }
            } else if (p.prepared && v.isPlaying()) {
                if (p.ended) {
                    p.ended = false;
                    p.position = 0;
                }
                // For example, with videoMillis 1000, position 980 and a 30 ms step, the position
                // clamps to 1000. The video then ends: the state goes to PAUSE, so isPlaying turns
                // false, and the completion listener runs once.
                p.position = Math.min(videoMillis, p.position + step);
                ReflectionHelpers.setField(shadow, "currentPosition", (int) p.position);
                if (p.position >= videoMillis) {
                    p.ended = true;
                    ReflectionHelpers.setField(shadow, "currentState", ShadowVideoView.PAUSE);
                    if (shadow.getOnCompletionListener() != null) {
                        shadow.getOnCompletionListener().onCompletion(null);
                    }
                }
            }
        }
    }

    private int indexOf(Class<?> cls) {
        for (int i = 0; i < stack.size(); i++) {
            // Matches the exact class only, so subclasses do not count, and returns the lowest
            // index on the stack.
            if (stack.get(i).controller.get().getClass() == cls) {
                return i;
            }
        }
        return -1;
    }

    private void close(Entry e, boolean wasTop) {
        Activity a = e.controller.get();
        ShadowActivity shadow = shadowOf(a);
        // Full teardown through destroy, whether or not the screen was on top.
        e.controller.pause().stop().destroy();
        if (wasTop && !stack.isEmpty()) {
            Entry below = stack.get(stack.size() - 1);
            // A result is handed back only to a screen started with a request code, using what the
            // closed activity set with setResult. The screen below is then restarted and resumed.
            if (e.requestCode >= 0) {
                shadowOf(below.controller.get()).receiveResult(e.intent, shadow.getResultCode(), shadow.getResultIntent());
            }
            below.controller.restart().resume();
        }
    }

    /** Presses a remote-control key: the window on top gets it, as from a TV's remote. */
    public void press(int keyCode) throws Exception {
        // Focus is refreshed first so the key goes to the newest window. With no screen shown, the
        // key is dropped.
        focusTopWindow();
        if (focusedWindow == null) {
            return;
        }
        long t = SystemClock.uptimeMillis();
        // Sent through the window's view root rather than to a view, so keys the app leaves
        // unhandled still go through the focus-moving fallback. Down and up share one timestamp
        // and have no repeat, and 300 ms of run follows so the app can react.
        focusedWindow.getViewRootImpl().dispatchInputEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, keyCode, 0));
        focusedWindow.getViewRootImpl().dispatchInputEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, keyCode, 0));
        run(300);
    }

    /** The texts shown on the top screen and the dialogs over it, in view order. */
    public List<String> visibleTexts() {
        List<String> out = new ArrayList<String>();
        for (View w : windows()) {
            collect(w, TextView.class, out);
        }
        return out;
    }

    /** The shown views of a class, or the texts of the shown TextViews when cls is TextView. */
    @SuppressWarnings("unchecked")
    private static <T> void collect(View v, Class<?> cls, List<T> out) {
        // A view that is not VISIBLE hides its whole subtree, so its children are not visited.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // In text mode the strings are collected, from TextView subclasses too and skipping empty
        // ones. For any other class the matching views themselves are collected.
        if (cls == TextView.class && v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add((T) ((TextView) v).getText().toString());
        } else if (cls != TextView.class && cls.isInstance(v)) {
            out.add((T) v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), cls, out);
            }
        }
    }

    /**
     * The screen as a TV shows it: the activity (and a dialog over it), the focused view, the
     * texts, the toasts shown since the last call, what each QR code encodes, and the URL of each
     * web page.
     */
    public String describe() {
        Activity a = top();
        if (a == null) {
            return "(no screen)";
        }
        List<View> windows = windows();
        // Focus is read from the topmost window, so a dialog's focused view wins over the
        // screen's. It is named by its resource entry name when it has an id, and otherwise by its
        // class.
        View focus = windows.isEmpty() ? null : windows.get(windows.size() - 1).findFocus();
        String focused = focus == null ? "none" : (focus.getId() != View.NO_ID ? a.getResources().getResourceEntryName(focus.getId()) : focus.getClass().getSimpleName());
        StringBuilder out = new StringBuilder("screen: " + a.getClass().getSimpleName() + (windows.size() > 1 ? " + dialog" : "")
                + "\nfocused: " + focused + "\ntexts: " + visibleTexts());
        List<?> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        // Only the latest toast's text is printed, even when several were shown since the last
        // call.
        if (toasts.size() > toastsSeen) {
            toastsSeen = toasts.size();
            out.append("\ntoast: ").append(ShadowToast.getTextOfLatestToast());
        }
        List<View> views = new ArrayList<View>();
        for (View w : windows) {
            collect(w, ImageView.class, views);
            collect(w, WebView.class, views);
        }
        // A WebView is shown by the URL it last loaded. ImageViews are tried as QR codes and
        // listed only when one decodes.
        for (View v : views) {
            if (v instanceof WebView && shadowOf((WebView) v).getLastLoadedUrl() != null) {
                out.append("\nweb page: ").append(shadowOf((WebView) v).getLastLoadedUrl());
            } else if (v instanceof ImageView && qrText(((ImageView) v).getDrawable()) != null) {
                out.append("\nQR code: ").append(qrText(((ImageView) v).getDrawable()));
            }
        }
        return out.toString();
    }

    /** The text that a QR code image encodes, read as a phone's camera reads it; else null. */
    private static String qrText(Drawable d) {
        if (!(d instanceof BitmapDrawable) || ((BitmapDrawable) d).getBitmap() == null) {
            return null;
        }
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        // An 8 px white margin is added on every side, giving the reader the light quiet zone a QR
        // code needs; a 200x200 bitmap, for example, becomes 216x216.
        int w = b.getWidth(), h = b.getHeight(), m = 8;
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        int[] framed = new int[(w + 2 * m) * (h + 2 * m)];
        Arrays.fill(framed, 0xFFFFFFFF);
        for (int y = 0; y < h; y++) {
            // Row y of the bitmap goes to row y + m of the framed buffer, starting m pixels in
            // from the left.
            System.arraycopy(px, y * w, framed, (y + m) * (w + 2 * m) + m, w);
        }
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w + 2 * m, h + 2 * m, framed)))).getText();
        } catch (Exception e) {
            return null;
        }
    }

    /** Draws the top screen and the dialogs over it into a PNG file. */
    public void screenshot(File file) throws Exception {
        List<View> windows = windows();
        // A width of 0 means the screen is not laid out yet, so no file is written.
        if (windows.isEmpty() || windows.get(0).getWidth() <= 0) {
            return;
        }
        // The canvas takes the size of the top screen's own window, and dialogs are drawn over it
        // in window order.
        Bitmap b = Bitmap.createBitmap(windows.get(0).getWidth(), windows.get(0).getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        for (View w : windows) {
            WindowManager.LayoutParams lp = (WindowManager.LayoutParams) w.getLayoutParams();
            Rect frame = new Rect();
            // Each window is placed by its gravity (top-start when none is set) and its x and y
            // offsets. For example, a centred 400x300 dialog on a 1920x1080 screen lands at (760,
            // 390).
            Gravity.apply(lp.gravity != 0 ? lp.gravity : Gravity.TOP | Gravity.START, w.getWidth(), w.getHeight(), new Rect(0, 0, b.getWidth(), b.getHeight()), lp.x, lp.y, frame);
            canvas.save();
            canvas.translate(frame.left, frame.top);
            w.draw(canvas);
            canvas.restore();
        }
        // Missing parent folders are created first. The quality argument has no effect for PNG,
        // which is lossless.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
