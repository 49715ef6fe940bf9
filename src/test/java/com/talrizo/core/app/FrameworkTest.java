/*
 * Checks the screen and fragment base classes, NotificationCenter and AppManager in isolation
 * under Robolectric, with no server. Screen and Part are minimal subclasses that store in fields
 * what the framework hands their hooks, and the tests assert on those fields after driving the
 * lifecycle through Robolectric controllers or a fragment transaction.
 */
package com.talrizo.core.app;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.raltefen.talrizo.tv.app.BaseActivityTV;
import com.talrizo.core.app.annotation.BindClick;
import com.talrizo.core.app.annotation.BindView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FrameworkTest {

    /**
     * A view id fixed in code, set by hand on the TextView in initContent and named by both
     * binding annotations, so no layout resource is needed.
     */
    static final int TITLE = 0x7f7f0001;

    public static class Screen extends BaseActivityTV {
        Bundle extras;
        int clicks;
        int refreshed;
        @BindView(TITLE)
        TextView title;

        @Override
        protected void initContent(Bundle extras) {
            this.extras = extras;
            FrameLayout root = new FrameLayout(this);
            TextView t = new TextView(this);
            // The id must be on the view before setContentView, or binding by TITLE would find
            // nothing.
            t.setId(TITLE);
            root.addView(t);
            setContentView(root);
        }

        @Override
        protected void onInitData(BaseFragment fragment) {
            refreshed++;
        }

        @BindClick(TITLE)
        public void onTitleClicked(View v) {
            clicks++;
        }
    }

    /**
     * Typed by itself so that onEvent receives a Part. It keeps the arguments given to initView
     * and every fragment passed to onEvent.
     */
    public static class Part extends CoreFragment<Part> {
        Bundle args;
        List<Part> events = new ArrayList<Part>();

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
            return new FrameLayout(getContext());
        }

        @Override
        protected void initView(Bundle arguments) {
            args = arguments;
        }

        @Override
        protected void onEvent(Part fragment) {
            events.add(fragment);
        }
    }

    @Test
    public void activityGetsExtrasAndBindsViewsAndClicks() {
        Intent intent = new Intent().putExtra("web_url", "http://localhost/page");
        Screen s = Robolectric.buildActivity(Screen.class, intent).setup().get();
        assertEquals("http://localhost/page", s.extras.getString("web_url"));
        assertNotNull(s.title);
        s.title.performClick();
        assertEquals(1, s.clicks);
        // Setup alone must not run onInitData; only the explicit refreshData call does.
        assertEquals(0, s.refreshed);
        s.refreshData();
        assertEquals(1, s.refreshed);
    }

    @Test
    public void activityWithoutExtrasGetsAnEmptyBundle() {
        // With no intent the framework must still pass a non-null, empty bundle, so initContent
        // can read extras without a null check.
        Screen s = Robolectric.buildActivity(Screen.class).setup().get();
        assertNotNull(s.extras);
        assertTrue(s.extras.isEmpty());
    }

    @Test
    public void fragmentGetsArgumentsAndRefreshRunsItsDataHook() {
        FragmentActivity host = Robolectric.buildActivity(Screen.class).setup().get();
        Part part = new Part();
        Bundle args = new Bundle();
        args.putString("url", "page");
        part.setArguments(args);
        // commitNow runs the transaction synchronously, so initView has already received the
        // arguments when the next line reads them.
        host.getSupportFragmentManager().beginTransaction().add(part, "p").commitNow();
        assertEquals("page", part.args.getString("url"));
        // refreshData on a fragment is expected to call onEvent once, with that same fragment.
        part.refreshData();
        assertEquals(1, part.events.size());
        assertSame(part, part.events.get(0));
    }

    @Test
    public void notificationReachesObserverUntilRemoved() {
        final List<Object> got = new ArrayList<Object>();
        NotificationCenter.Listener l = new NotificationCenter.Listener() {
            @Override
            public void onNotification(String key, Object value) {
                got.add(value);
            }
        };
        // Only the LOGIN key is observed. The LOGOUT post must not reach the listener, and the
        // post after removeObserver must not either.
        NotificationCenter.getInstance().addObserver(l, "NOTIFICATION_LOGIN");
        NotificationCenter.getInstance().post("NOTIFICATION_LOGIN", "a");
        NotificationCenter.getInstance().post("NOTIFICATION_LOGOUT", "other key");
        NotificationCenter.getInstance().removeObserver(l);
        NotificationCenter.getInstance().post("NOTIFICATION_LOGIN", "b");
        // The main looper is drained only after removal, so the single "a" must arrive whether
        // delivery is immediate or queued.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, got.size());
        assertEquals("a", got.get(0));
    }

    @Test
    public void appManagerTracksAndClosesActivities() {
        Screen a = Robolectric.buildActivity(Screen.class).setup().get();
        // A freshly set-up activity is expected to be tracked as the top activity.
        assertSame(a, AppManager.getInstance().getTopActivity());
        // The test expects clearActivities with Screen's own class to leave the only Screen
        // running, while exit finishes it.
        AppManager.getInstance().clearActivities(Screen.class);
        assertFalse(a.isFinishing());
        AppManager.getInstance().exit();
        assertTrue(a.isFinishing());
    }
}
