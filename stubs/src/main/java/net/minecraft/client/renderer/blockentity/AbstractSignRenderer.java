package net.minecraft.client.renderer.blockentity;

import java.util.Collections;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.state.SignRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.phys.Vec3;

/**
 * Stand-in for Minecraft's AbstractSignRenderer: extracts a sign into its render state and submits
 * the vanilla text of both sides (the board model is left out). submit comes once per camera state
 * package, as the two Minecraft versions name it. Mixin injects a selector naming only "submit" into
 * the first overload it finds, so the NeoForge mod's comes first; the Fabric mod's refmap names its own.
 */
public abstract class AbstractSignRenderer {
    /** Packed light of open sky with no block light. */
    private static final int FULL_SKY = 0xF00000;

    public void extractRenderState(SignBlockEntity blockEntity, SignRenderState state, float partialTicks,
                                   Vec3 cameraPosition, ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        state.blockPos = blockEntity.getBlockPos();
        state.blockState = blockEntity.getBlockState();
        state.frontText = blockEntity.getFrontText();
        state.backText = blockEntity.getBackText();
        state.lightCoords = FULL_SKY;
    }

    public void submit(SignRenderState state, PoseStack poseStack, SubmitNodeCollector collector,
                       CameraRenderState camera) {
        submitSignText(state, poseStack, collector, state.frontText);
        submitSignText(state, poseStack, collector, state.backText);
    }

    public void submit(SignRenderState state, PoseStack poseStack, SubmitNodeCollector collector,
                       net.minecraft.client.renderer.state.level.CameraRenderState camera) {
        submitSignText(state, poseStack, collector, state.frontText);
        submitSignText(state, poseStack, collector, state.backText);
    }

    protected void submitSignText(SignRenderState state, PoseStack poseStack, SubmitNodeCollector collector,
                                  SignText text) {
        if (text != null) Collections.addAll(collector.submittedText, text.getMessages(false));
    }
}
