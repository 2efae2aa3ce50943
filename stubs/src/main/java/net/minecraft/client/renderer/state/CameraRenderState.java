package net.minecraft.client.renderer.state;

/** Stand-in for Minecraft's CameraRenderState in the package the NeoForge mod's version uses. */
public class CameraRenderState {
}
