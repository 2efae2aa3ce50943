package net.minecraft.client.renderer.state.level;

/** Stand-in for Minecraft's CameraRenderState in the package the Fabric mod's version uses. */
public class CameraRenderState {
}
