/*
 * Robolectric tests of the app's focusable Weex text and image components, run against the stub
 * Weex SDK. They check that props, late-loaded fonts and focus change the host views.
 */
package com.talrizo.weex;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.talrizo.weex.ui.WXImageFocus;
import com.talrizo.weex.ui.WXTextFocus;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;
import com.taobao.weex.utils.FontDO;
import com.taobao.weex.utils.TypefaceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WeexComponentsTest {

    @Test
    @Config(qualifiers = "w1080dp-h720dp-mdpi")
    public void textComponentAppliesItsPropsAndFocusToItsTextView() {
        WeexManager.init();
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        WXTextFocus text = new WXTextFocus(new WXSDKInstance(a), new WXDomObject(), null);
        TextView view = text.getHostView();
        // The view goes into the activity so that requestFocus below has a window to take focus
        // in.
        a.setContentView(view);
        assertTrue(view.isFocusable());

        Map<String, Object> props = new LinkedHashMap<String, Object>();
        props.put("value", "Join Now");
        props.put("color", "#ff0000");
        props.put("duplicateParentState", "yes");
        // on this 1080 px wide screen a size of 28 in the 750-wide design is 41 px; weights and
        // line counts are not sizes
        props.put("fontSize", "28px");
        props.put("fontWeight", "400");
        props.put("lines", "2");
        props.put("lineHeight", "40");
        props.put("textDecoration", "line-through");
        props.put("fontFamily", "Brand Sans");
        text.updateProperties(props);
        assertEquals("Join Now", view.getText().toString());
        assertEquals(Color.RED, view.getCurrentTextColor());
        assertTrue(view.isDuplicateParentStateEnabled());
        assertEquals(41f, view.getTextSize(), 0f);
        // A weight of 400 is not bold; a null typeface also passes.
        assertFalse(view.getTypeface() != null && view.getTypeface().isBold());
        assertEquals(2, view.getMaxLines());
        assertTrue((view.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertTrue((view.getPaintFlags() & Paint.ANTI_ALIAS_FLAG) != 0);
        // The font is registered only after the props were applied. The synchronous broadcast
        // naming the family makes the view take the font before the next assertion runs.
        TypefaceUtil.putFontDO("Brand Sans", new FontDO(Typeface.MONOSPACE));
        LocalBroadcastManager.getInstance(a).sendBroadcastSync(new Intent("type_face_available").putExtra("fontFamily", "Brand Sans"));
        assertEquals(Typeface.MONOSPACE, view.getPaint().getTypeface());

        view.requestFocus();
        // Taking focus has to set the :focus pseudo-class on the component.
        assertTrue(text.hasPseudoClass(":focus"));

        // The map is cleared so that only focusable is applied; the string "false" turns focus
        // off.
        props.clear();
        props.put("focusable", "false");
        text.updateProperties(props);
        assertFalse(view.isFocusable());
    }

    @Test
    public void aFocusedImageShowsItsSourceUntilAFocusSourceIsGiven() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        WXImageFocus image = new WXImageFocus(new WXSDKInstance(a), new WXDomObject(), null);
        a.setContentView(image.getHostView());
        // The host view's tag holds the URL it shows. While focused with no focus source, the
        // plain source is shown; a focus source given while focused replaces it at once.
        image.setSrc("http://127.0.0.1/media/p1.png");
        image.getHostView().requestFocus();
        assertEquals("http://127.0.0.1/media/p1.png", image.getHostView().getTag());
        image.setSrcFocus("http://127.0.0.1/media/p1-focus.png");
        assertEquals("http://127.0.0.1/media/p1-focus.png", image.getHostView().getTag());
    }
}
