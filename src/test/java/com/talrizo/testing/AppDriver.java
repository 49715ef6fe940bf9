package com.talrizo.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the app's screens as Android would: an activity that a screen starts is created and
 * shown on top, one that finishes is closed and the one below comes back (with its result).
 * Main-looper time passes along with real time, so the app's timers and network answers arrive.
 */
public class AppDriver {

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

    private final List<Entry> stack = new ArrayList<Entry>();
    private final List<Class<?>> history = new ArrayList<Class<?>>();

    public AppDriver launch(Class<? extends Activity> cls, Intent intent) {
        start(cls, intent, -1);
        return this;
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** Every activity class started so far, in order. */
    public List<Class<?>> history() {
        return history;
    }

    private void start(Class<? extends Activity> cls, Intent intent, int requestCode) {
        if (!stack.isEmpty()) {
            top().getWindow();
            stack.get(stack.size() - 1).controller.pause().stop();
        }
        history.add(cls);
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
        stack.add(new Entry(c, intent, requestCode));
    }

    /** Lets the app run for the given time. */
    @SuppressWarnings("unchecked")
    public void run(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (!stack.isEmpty()) {
                ShadowActivity.IntentForResult next;
                while ((next = shadowOf(top()).getNextStartedActivityForResult()) != null) {
                    Intent intent = next.intent;
                    if (intent.getComponent() == null) {
                        continue;
                    }
                    Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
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
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (stack.get(i).controller.get().isFinishing()) {
                    close(stack.remove(i), i == stack.size());
                }
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int indexOf(Class<?> cls) {
        for (int i = 0; i < stack.size(); i++) {
            if (stack.get(i).controller.get().getClass() == cls) {
                return i;
            }
        }
        return -1;
    }

    private void close(Entry e, boolean wasTop) {
        Activity a = e.controller.get();
        ShadowActivity shadow = shadowOf(a);
        e.controller.pause().stop().destroy();
        if (wasTop && !stack.isEmpty()) {
            Entry below = stack.get(stack.size() - 1);
            if (e.requestCode >= 0) {
                shadowOf(below.controller.get()).receiveResult(e.intent, shadow.getResultCode(), shadow.getResultIntent());
            }
            below.controller.restart().resume();
        }
    }

    /** Presses a remote-control key on the top screen. */
    public void press(int keyCode) throws Exception {
        Activity a = top();
        long t = SystemClock.uptimeMillis();
        a.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, keyCode, 0));
        a.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, keyCode, 0));
        run(300);
    }

    /** The texts shown on the top screen, in view order. */
    public List<String> visibleTexts() {
        List<String> out = new ArrayList<String>();
        if (top() != null) {
            collect(top().getWindow().getDecorView(), out);
        }
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    public String describe() {
        Activity a = top();
        if (a == null) {
            return "(no screen)";
        }
        View focus = a.getWindow().getDecorView().findFocus();
        String focused = focus == null ? "none" : (focus.getId() != View.NO_ID ? a.getResources().getResourceEntryName(focus.getId()) : focus.getClass().getSimpleName());
        return "screen: " + a.getClass().getSimpleName() + "\nfocused: " + focused + "\ntexts: " + visibleTexts();
    }

    /** Draws the top screen into a PNG file. */
    public void screenshot(File file) throws Exception {
        View root = top().getWindow().getDecorView();
        if (root.getWidth() <= 0) {
            return;
        }
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
