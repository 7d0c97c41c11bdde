/*
 * Glide request manager that hands out AppRequestBuilder for typed requests and keeps its default
 * options as AppRequestOptions. The superclass's asBitmap, asDrawable and load paths go through
 * as, and the overrides here rely on that when they cast their results.
 */
package org.melrarel.vip.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

/**
 * Request manager that creates {@link AppRequestBuilder} instances and uses {@link AppRequestOptions}
 *
 */
public class AppRequestManager extends RequestManager {

    public AppRequestManager(Glide glide,
                          Lifecycle lifecycle,
                          RequestManagerTreeNode treeNode,
                          Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public <ResourceType> AppRequestBuilder<ResourceType> as(
        Class<ResourceType> resourceClass) {
        // Passes on the inherited glide and context fields, and makes this manager the builder's
        // owner.
        return new AppRequestBuilder<>(glide, this, resourceClass, context);
    }

    /**
     * These casts only hold if the superclass builds its builders through as above.
     */
    @Override
    public AppRequestBuilder<Bitmap> asBitmap() {
        return (AppRequestBuilder<Bitmap>) super.asBitmap();
    }

    @Override
    public AppRequestBuilder<Drawable> asDrawable() {
        return (AppRequestBuilder<Drawable>) super.asDrawable();
    }

    @Override
    public AppRequestBuilder<Drawable> load(Integer resourceId) {
        return (AppRequestBuilder<Drawable>) super.load(resourceId);
    }

    @Override
    public AppRequestBuilder<Drawable> load(String string) {
        return (AppRequestBuilder<Drawable>) super.load(string);
    }

    @Override
    protected void setRequestOptions(RequestOptions requestOptions) {
        // A plain RequestOptions is first applied onto a fresh AppRequestOptions. If it set, say,
        // a disk cache strategy, the stored defaults carry that strategy under the app type.
        if (requestOptions instanceof AppRequestOptions) {
            super.setRequestOptions(requestOptions);
        } else {
            super.setRequestOptions(new AppRequestOptions().apply(requestOptions));
        }
    }

}
