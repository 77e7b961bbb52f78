package com.obtato.brnbs;

/**
 * Largest bitmap size the hardware canvas draws, recorded by MaxTextureSizeLinearLayout on its
 * first hardware-accelerated draw. Until then a size every device supports.
 */
public final class TextureLimits {
    public static int maxBitmapWidth = 2048;
    public static int maxBitmapHeight = 2048;

    private TextureLimits() {
    }
}
