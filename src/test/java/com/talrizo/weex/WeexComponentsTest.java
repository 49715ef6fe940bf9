package com.talrizo.weex;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Color;
import android.widget.TextView;

import com.talrizo.weex.ui.WXTextFocus;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.dom.WXDomObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WeexComponentsTest {

    @Test
    public void textComponentAppliesItsPropsAndFocusToItsTextView() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        WXTextFocus text = new WXTextFocus(new WXSDKInstance(a), new WXDomObject(), null);
        TextView view = text.getHostView();
        a.setContentView(view);
        assertTrue(view.isFocusable());

        Map<String, Object> props = new LinkedHashMap<String, Object>();
        props.put("value", "Join now");
        props.put("color", "#ff0000");
        props.put("duplicateParentState", "yes");
        text.updateProperties(props);
        assertEquals("Join now", view.getText().toString());
        assertEquals(Color.RED, view.getCurrentTextColor());
        assertTrue(view.isDuplicateParentStateEnabled());

        view.requestFocus();
        assertTrue(text.hasPseudoClass(":focus"));

        props.clear();
        props.put("focusable", "false");
        text.updateProperties(props);
        assertFalse(view.isFocusable());
    }
}
