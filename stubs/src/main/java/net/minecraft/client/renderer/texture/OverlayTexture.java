package net.minecraft.client.renderer.texture;

/** Stand-in for Minecraft's OverlayTexture. */
public class OverlayTexture {
    /** Packed overlay coordinates (0, 10): no hurt or white flash. */
    public static final int NO_OVERLAY = 655360;
}
