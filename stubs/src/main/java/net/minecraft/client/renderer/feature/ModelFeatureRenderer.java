package net.minecraft.client.renderer.feature;

/** Stand-in for Minecraft's ModelFeatureRenderer: only its crumbling overlay type is used. */
public class ModelFeatureRenderer {
    public record CrumblingOverlay(int progress) {
    }
}
