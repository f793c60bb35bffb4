/*
 * Encodes an 8x8 opaque blue bitmap as JPEG bytes, loads them through Glide into a SimpleTarget,
 * and checks the decoded bitmap's config. Glide decodes on background threads and delivers on the
 * main looper, so the test idles the looper and sleeps in turn until the result arrives.
 */
package com.mivorio.dev455392.app1026522;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** Glide takes GlideConfiguration from the manifest and decodes even an opaque image at ARGB_8888. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GlideConfigurationTest {

    @Test
    public void glideDecodesWithTheConfiguredFormat() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Bitmap source = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.BLUE);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // JPEG has no alpha channel, so an opaque image is the case where a decoder could pick a
        // format without alpha.
        source.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        // A one-element array lets the anonymous target hand its result back to the test method.
        final Bitmap[] decoded = new Bitmap[1];
        // The 8x8 target matches the source size, so no downsampling is involved.
        Glide.with(app).load(jpeg.toByteArray()).asBitmap().into(new SimpleTarget<Bitmap>(8, 8) {
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                decoded[0] = bitmap;
            }
        });
        // Up to 500 rounds of 10 ms, about five seconds; if nothing arrives, decoded[0] stays null
        // and the assertion throws.
        for (int i = 0; i < 500 && decoded[0] == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertEquals(Bitmap.Config.ARGB_8888, decoded[0].getConfig());
    }
}
