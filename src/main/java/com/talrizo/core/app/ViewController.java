/*
 * Binds a controller's own annotated views and click methods inside one container view and undoes
 * the binding on unbind. bind must come before unbind for the click bindings to be removed.
 */
package com.talrizo.core.app;

import android.os.Bundle;
import android.view.View;

import com.talrizo.core.app.annotation.AnnotationUtil;

/**
 * A part of a screen bound to a container view; a @BindController field of a host holds one.
 * Its own @BindView fields and click methods are bound inside the container.
 */
public class ViewController {

    private View container;

    public void bind(View container, Bundle savedInstanceState) {
        // The container is kept so unbind can remove the click bindings from the same views.
        this.container = container;
        AnnotationUtil.bindView(this, container);
        AnnotationUtil.bindClick(this, container);
    }

    public void unbind() {
        if (container != null) {
            // Click unbinding needs the container, so it is skipped when bind was never called;
            // view unbinding runs either way.
            AnnotationUtil.unbindClick(this, container);
        }
        AnnotationUtil.unbindView(this);
        container = null;
    }

    public View getContainer() {
        return container;
    }
}
