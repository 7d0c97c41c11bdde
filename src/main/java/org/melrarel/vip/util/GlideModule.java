package org.melrarel.vip.util;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.AppGlideModule;

/**
 * This class can be used as configuration for Glide objects
 *
 */
public class GlideModule extends AppGlideModule {

    /**
     * Left empty, so the builder keeps all of Glide's default settings.
     */
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // Apply options to the builder here.
    }

}
