/*
 * Static fields shared across the app. Both stay 0 until a size is recorded.
 */
package com.mivorio.dev455392.app1026522;

/** The largest bitmap the GPU can draw, recorded by MaxTextureSizeLinearLayout on its first hardware draw. */
final class TextureLimits {
    static int maxBitmapWidth;
    static int maxBitmapHeight;

    private TextureLimits() {
    }
}
