/*
 * Robolectric shadow for Resources that answers the config_defaultInTouchMode boolean with the
 * current touch mode kept by ShadowWindowManagerGlobal. Every other boolean id goes to the real
 * Resources code.
 */
package com.talrizo.testing;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowWindowManagerGlobal;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The resources of a TV: a view that is not yet in a window takes its touch mode from the
 * framework's config_defaultInTouchMode, which a TV sets off; here it follows the device's
 * touch mode, which AppDriver turns off as a TV has it.
 */
@Implements(Resources.class)
public class ShadowTvResources extends ShadowResources {

    /**
     * Robolectric injects the Resources instance this shadow stands behind.
     */
    @RealObject
    private Resources real;

    @Implementation
    protected boolean getBoolean(int id) {
        if (id == com.android.internal.R.bool.config_defaultInTouchMode) {
            return ShadowWindowManagerGlobal.getInTouchMode();
        }
        // The @Direct reflector calls the real getBoolean and bypasses this shadow, so the call
        // does not come back here.
        return reflector(ResourcesReflector.class, real).getBoolean(id);
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        boolean getBoolean(int id);
    }
}
