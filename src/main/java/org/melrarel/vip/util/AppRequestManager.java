package org.melrarel.vip.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.j;
import com.bumptech.glide.n.h_2;
import com.bumptech.glide.n.m;

/**
 * Request manager that creates {@link AppRequestBuilder} instances and uses {@link AppRequestOptions}
 *
 */
public class AppRequestManager extends j {

    public AppRequestManager(com.bumptech.glide.c_2 glide,
                          h_2 lifecycle,
                          m treeNode,
                          Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    /**
     * Every builder this manager creates itself is an AppRequestBuilder for the requested resource
     * class.
     */
    @Override
    public <ResourceType> AppRequestBuilder<ResourceType> c(
        Class<ResourceType> resourceClass) {
        return new AppRequestBuilder<>(b, this, resourceClass, c);
    }

    /**
     * These casts only hold if the superclass builds its builders through c above.
     */
    @Override
    public AppRequestBuilder<Bitmap> g() {
        return (AppRequestBuilder<Bitmap>) super.g();
    }

    @Override
    public AppRequestBuilder<Drawable> n() {
        return (AppRequestBuilder<Drawable>) super.n();
    }

    @Override
    public AppRequestBuilder<Drawable> s(Integer resourceId) {
        return (AppRequestBuilder<Drawable>) super.s(resourceId);
    }

    @Override
    public AppRequestBuilder<Drawable> t(String string) {
        return (AppRequestBuilder<Drawable>) super.t(string);
    }

    /**
     * Options of any other type are merged into a fresh AppRequestOptions first, so the superclass
     * only ever receives AppRequestOptions here.
     */
    @Override
    protected void y(com.bumptech.glide.q.f_2 requestOptions) {
        if (requestOptions instanceof AppRequestOptions) {
            super.y(requestOptions);
        } else {
            super.y(new AppRequestOptions().b(requestOptions));
        }
    }

}
