package org.melrarel.vip.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.i;
import com.bumptech.glide.j;
import com.bumptech.glide.k;
import com.bumptech.glide.load.l;
import com.bumptech.glide.load.o.d.m;
import com.bumptech.glide.q.a;

/**
 * Request builder type created by {@link AppRequestManager}
 *
 */
public class AppRequestBuilder<TranscodeType> extends i<TranscodeType> implements Cloneable {

    /**
     * Package-private, so builders are only created inside this package, as AppRequestManager.c
     * does.
     */
    AppRequestBuilder(com.bumptech.glide.c_2 glide, j requestManager,
                      Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * o0, C0, D0 and G0 discard the superclass result and return this, so these calls always keep
     * the same builder. The other overrides cast whatever the superclass returns.
     */
    @Override
    public AppRequestBuilder<TranscodeType> o0(com.bumptech.glide.q.e_2<TranscodeType> targetListener) {
        super.o0(targetListener);
        return this;
    }

    /**
     * These covariant overrides keep chains typed as AppRequestBuilder. Each cast throws
     * ClassCastException if the superclass hands back an object of another class.
     */
    @Override
    public AppRequestBuilder<TranscodeType> b(a<?> other) {
        return (AppRequestBuilder<TranscodeType>) super.b(other);
    }

    @Override
    public AppRequestBuilder<TranscodeType> d() {
        return (AppRequestBuilder<TranscodeType>) super.d();
    }

    /**
     * Narrowed so a cloned builder can be reused with the app's own type, without casting at the
     * call site.
     */
    @Override
    public AppRequestBuilder<TranscodeType> clone() {
        return (AppRequestBuilder<TranscodeType>) super.clone();
    }

    @Override
    public AppRequestBuilder<TranscodeType> f(Class<?> resourceClass) {
        return (AppRequestBuilder<TranscodeType>) super.f(resourceClass);
    }

    @Override
    public AppRequestBuilder<TranscodeType> g(com.bumptech.glide.load.engine.j diskCacheStrategy) {
        return (AppRequestBuilder<TranscodeType>) super.g(diskCacheStrategy);
    }

    @Override
    public AppRequestBuilder<TranscodeType> m(m downsampleStrategy) {
        return (AppRequestBuilder<TranscodeType>) super.m(downsampleStrategy);
    }

    /**
     * B0, C0 and D0 set what is loaded. The rest only adjust options, so they can be chained in
     * any order before the load is set.
     */
    @Override
    public AppRequestBuilder<TranscodeType> B0(Integer resourceId) {
        return (AppRequestBuilder<TranscodeType>) super.B0(resourceId);
    }

    @Override
    public AppRequestBuilder<TranscodeType> C0(Object obj) {
        super.C0(obj);
        return this;
    }

    @Override
    public AppRequestBuilder<TranscodeType> D0(String str) {
        super.D0(str);
        return this;
    }

    @Override
    public AppRequestBuilder<TranscodeType> U() {
        return (AppRequestBuilder<TranscodeType>) super.U();
    }

    @Override
    public AppRequestBuilder<TranscodeType> V() {
        return (AppRequestBuilder<TranscodeType>) super.V();
    }

    @Override
    public AppRequestBuilder<TranscodeType> X() {
        return (AppRequestBuilder<TranscodeType>) super.X();
    }

    @Override
    public AppRequestBuilder<TranscodeType> a0(int width, int height) {
        return (AppRequestBuilder<TranscodeType>) super.a0(width, height);
    }

    @Override
    public AppRequestBuilder<TranscodeType> b0(com.bumptech.glide.g_2 priority) {
        return (AppRequestBuilder<TranscodeType>) super.b0(priority);
    }

    @Override
    public <Y> AppRequestBuilder<TranscodeType> f0(com.bumptech.glide.load.g_2<Y> option, Y value) {
        return (AppRequestBuilder<TranscodeType>) super.f0(option, value);
    }

    @Override
    public AppRequestBuilder<TranscodeType> g0(com.bumptech.glide.load.f_2 key) {
        return (AppRequestBuilder<TranscodeType>) super.g0(key);
    }

    @Override
    public AppRequestBuilder<TranscodeType> h0(float sizeMultiplier) {
        return (AppRequestBuilder<TranscodeType>) super.h0(sizeMultiplier);
    }

    @Override
    public AppRequestBuilder<TranscodeType> i0(boolean skipMemoryCache) {
        return (AppRequestBuilder<TranscodeType>) super.i0(skipMemoryCache);
    }

    @Override
    public AppRequestBuilder<TranscodeType> j0(l<Bitmap> transformation) {
        return (AppRequestBuilder<TranscodeType>) super.j0(transformation);
    }

    @Override
    public AppRequestBuilder<TranscodeType> G0(k<?, ? super TranscodeType> transitionOptions) {
        super.G0(transitionOptions);
        return this;
    }

    @Override
    public AppRequestBuilder<TranscodeType> n0(boolean isTransformationRequired) {
        return (AppRequestBuilder<TranscodeType>) super.n0(isTransformationRequired);
    }

}
