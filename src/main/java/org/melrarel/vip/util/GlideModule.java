package org.melrarel.vip.util;

import android.content.Context;

import com.bumptech.glide.o.a;

/**
 * This class can be used as configuration for Glide objects
 *
 */
public class GlideModule extends a {

    /**
     * Left empty, so the builder keeps all of Glide's default settings.
     */
    @Override
    public void b(Context context, com.bumptech.glide.d_2 builder) {
        // Apply options to the builder here.
    }

}
