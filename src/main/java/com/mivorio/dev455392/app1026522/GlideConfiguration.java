package com.mivorio.dev455392.app1026522;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void a(final GlideBuilder builder) {
        // Decodes at 4 bytes per pixel with full alpha and colour.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
