// Stand-in for Google Mobile Ads (not served by any registry): no ad is ever filled.
package com.google.android.gms.ads;

/** The size of a banner ad, in dp. */
public final class AdSize {

    /** The standard 320x50 banner. */
    public static final AdSize BANNER = new AdSize(320, 50);

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
