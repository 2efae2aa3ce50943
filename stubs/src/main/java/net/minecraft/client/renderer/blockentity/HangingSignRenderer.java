package net.minecraft.client.renderer.blockentity;

/** Stand-in for Minecraft's HangingSignRenderer: ceiling and wall hanging signs. */
public class HangingSignRenderer extends AbstractSignRenderer {
}
