package com.mojang.blaze3d.platform;

/**
 * Stand-in for Minecraft's NativeImage: an RGBA image held in memory. Pixels are stored ABGR as in
 * the game; getPixel and setPixel speak ARGB, setPixelABGR writes as is. A closed image throws.
 */
public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }

    public int getPixel(int x, int y) { return swapRedBlue(pixels()[x + y * width]); }
    public void setPixel(int x, int y, int argb) { setPixelABGR(x, y, swapRedBlue(argb)); }
    public void setPixelABGR(int x, int y, int abgr) { pixels()[x + y * width] = abgr; }

    public void fillRect(int x, int y, int w, int h, int argb) {
        for (int yy = y; yy < y + h; yy++)
            for (int xx = x; xx < x + w; xx++) setPixel(xx, yy, argb);
    }

    @Override
    public void close() { pixels = null; }

    private int[] pixels() {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        return pixels;
    }

    private static int swapRedBlue(int c) {
        return (c & 0xFF00FF00) | ((c >> 16) & 0xFF) | ((c & 0xFF) << 16);
    }
}
