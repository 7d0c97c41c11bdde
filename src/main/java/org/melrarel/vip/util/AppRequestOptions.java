package org.melrarel.vip.util;

import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.j;
import com.bumptech.glide.load.l;
import com.bumptech.glide.load.o.d.m;
import com.bumptech.glide.q.a;

/**
 * Request options type used by {@link AppRequestManager}
 *
 */
public final class AppRequestOptions extends com.bumptech.glide.q.f_2 implements Cloneable {

    /**
     * Each override calls the superclass and narrows the return type, so chained calls stay typed
     * as AppRequestOptions. Every cast relies on the superclass returning this object or a copy of
     * the same class. Anything else fails with ClassCastException at the call site.
     */
    @Override
    public AppRequestOptions V() {
        return (AppRequestOptions) super.V();
    }

    @Override
    public AppRequestOptions X() {
        return (AppRequestOptions) super.X();
    }

    @Override
    public AppRequestOptions a0(int width, int height) {
        return (AppRequestOptions) super.a0(width, height);
    }

    @Override
    public AppRequestOptions b0(com.bumptech.glide.g_2 priority) {
        return (AppRequestOptions) super.b0(priority);
    }

    @Override
    public <Y> AppRequestOptions f0(com.bumptech.glide.load.g_2<Y> option, Y value) {
        return (AppRequestOptions) super.f0(option, value);
    }

    @Override
    public AppRequestOptions g0(com.bumptech.glide.load.f_2 key) {
        return (AppRequestOptions) super.g0(key);
    }

    @Override
    public AppRequestOptions h0(float sizeMultiplier) {
        return (AppRequestOptions) super.h0(sizeMultiplier);
    }

    @Override
    public AppRequestOptions i0(boolean skipMemoryCache) {
        return (AppRequestOptions) super.i0(skipMemoryCache);
    }

    @Override
    public AppRequestOptions j0(l<Bitmap> transformation) {
        return (AppRequestOptions) super.j0(transformation);
    }

    @Override
    public AppRequestOptions n0(boolean isTransformationRequired) {
        return (AppRequestOptions) super.n0(isTransformationRequired);
    }

    @Override
    public AppRequestOptions b(a<?> other) {
        return (AppRequestOptions) super.b(other);
    }

    @Override
    public AppRequestOptions c() {
        return (AppRequestOptions) super.c();
    }

    @Override
    public AppRequestOptions d() {
        return (AppRequestOptions) super.d();
    }

    /**
     * Narrowed so a copy can be chained as AppRequestOptions without a cast by the caller.
     */
    @Override
    public AppRequestOptions clone() {
        return (AppRequestOptions) super.clone();
    }

    @Override
    public AppRequestOptions f(Class<?> resourceClass) {
        return (AppRequestOptions) super.f(resourceClass);
    }

    @Override
    public AppRequestOptions g(j diskCacheStrategy) {
        return (AppRequestOptions) super.g(diskCacheStrategy);
    }

    @Override
    public AppRequestOptions m(m downsampleStrategy) {
        return (AppRequestOptions) super.m(downsampleStrategy);
    }

    /**
     * The superclass result is discarded and this is returned, so T always yields the same
     * instance without a cast.
     */
    @Override
    public AppRequestOptions T() {
        super.T();
        return this;
    }

    @Override
    public AppRequestOptions U() {
        return (AppRequestOptions) super.U();
    }

}
