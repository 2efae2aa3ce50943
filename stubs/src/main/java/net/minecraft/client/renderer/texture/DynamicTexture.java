package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;
import java.util.function.Supplier;

import com.mojang.blaze3d.platform.NativeImage;

/**
 * Stand-in for Minecraft's DynamicTexture: a texture drawn from a NativeImage. upload() copies the
 * pixels to what the screen shows, kept here as an image a host can read. Closing frees the pixels,
 * so a later upload throws.
 */
public class DynamicTexture extends AbstractTexture {
    private final NativeImage pixels;
    private BufferedImage shown;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.pixels = pixels;
        upload();
    }

    public void upload() {
        BufferedImage copy = new BufferedImage(pixels.getWidth(), pixels.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < copy.getHeight(); y++)
            for (int x = 0; x < copy.getWidth(); x++) copy.setRGB(x, y, pixels.getPixel(x, y));
        shown = copy;
    }

    /** What the screen shows of this texture since the last upload. */
    public BufferedImage shown() { return shown; }

    @Override
    public void close() {
        pixels.close();
    }
}
