package net.minecraft.client.renderer.blockentity;

/** Stand-in for Minecraft's SignRenderer: standing and wall signs. */
public class SignRenderer extends AbstractSignRenderer {
}
