/*
 * Replaces how sign text is drawn: the game's own text pass is cancelled, and after the sign board
 * is submitted the text is drawn as a textured quad. Extraction copies the sign's block state and
 * position into its render state. Submission reads them back, turns the pose to the sign's
 * rotation, moves and scales it for the sign's kind, and hands both text sides to
 * SignRenderHelper. The pose is pushed first and popped last, so later rendering sees it
 * unchanged.
 */
package org.fentatix.signfasterlegacy.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.AbstractSignRenderer;
import net.minecraft.client.renderer.blockentity.state.SignRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HangingSignBlock;
import net.minecraft.world.level.block.WallHangingSignBlock;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.fentatix.signfasterlegacy.util.SignRenderHelper;
import org.fentatix.signfasterlegacy.util.SignStateAccessor;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractSignRenderer.class)
public class UnifiedSignRendererMixin {

    // 1. Вимикаємо ванільний рендер тексту табличок
    @Inject(method = "submitSignText", at = @At("HEAD"), cancellable = true)
    private void onSubmitSignText(SignRenderState state, PoseStack poseStack, SubmitNodeCollector submitNodeCollector, SignText signText, CallbackInfo ci) {
        // Cancelling at the head skips the whole method, so the quad drawn in onSubmit is the only
        // sign text shown.
        ci.cancel();
    }

    // 2. Зберігаємо стан блоку і позицію в стані рендеру
    @Inject(method = "extractRenderState", at = @At("TAIL"))
    private void onExtract(SignBlockEntity blockEntity, SignRenderState state, float partialTicks, Vec3 cameraPosition, ModelFeatureRenderer.CrumblingOverlay breakProgress, CallbackInfo ci) {
        // The cast works because SignRenderStateMixin makes SignRenderState implement
        // SignStateAccessor.
        SignStateAccessor accessor = (SignStateAccessor) state;
        accessor.sf$setBlockState(blockEntity.getBlockState());
        accessor.sf$setPos(blockEntity.getBlockPos());
    }

    // 3. Власний рендер тексту як текстури для звичайних і підвісних табличок
    @Inject(method = "submit", at = @At("TAIL"))
    private void onSubmit(SignRenderState renderState, PoseStack poseStack, SubmitNodeCollector submitNodeCollector, CameraRenderState camera, CallbackInfo ci) {
        if (renderState == null) return;
        SignStateAccessor accessor = (SignStateAccessor) renderState;
        BlockState state = accessor.sf$getBlockState();
        BlockPos pos = accessor.sf$getPos();

        // If onExtract has not filled these fields for this state, they stay null and nothing is
        // drawn.
        if (state == null || pos == null) return;

        Block block = state.getBlock();

        // Starts from the block centre, and the matching popPose undoes every rotate, translate
        // and scale that follows.
        poseStack.pushPose();
        poseStack.translate(0.5f, 0.5f, 0.5f);

        float frontOffset = 0.005f, backOffset = -0.07f;
        float rot = 0f;

        if (state.hasProperty(BlockStateProperties.ROTATION_16)) {
            // Each rotation step is 22.5 degrees, so a value of 4 gives -90 degrees about the
            // vertical axis.
            rot = -state.getValue(BlockStateProperties.ROTATION_16) * 22.5f;
        } else if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            rot = -getYawFromDirection(state.getValue(BlockStateProperties.HORIZONTAL_FACING));
        }

        // Hanging signs move down, are drawn 1.5 times larger and get equal offsets of 0.045 on
        // both sides of the centre, while other signs keep 0.005 in front and 0.07 behind.
        if (block instanceof HangingSignBlock || block instanceof WallHangingSignBlock) {
            poseStack.mulPose(Axis.YP.rotationDegrees(rot));
            poseStack.translate(0f, -0.17f, 0f);
            poseStack.scale(1.5f, 1.5f, 1.5f);
            frontOffset = 0.045f;
            backOffset = -0.045f;
        } else {
            poseStack.mulPose(Axis.YP.rotationDegrees(rot));
            // Wall signs and standing signs place their boards at different points in the block,
            // so each gets its own shift before the shared scale.
            if (block instanceof WallSignBlock) {
                poseStack.translate(0f, 0.04f, -0.4f);
            } else {
                poseStack.translate(0f, 0.35f, 0.04f);
            }
            poseStack.scale(1.12f, 1.2f, 1.2f);
        }

        // The render state's block position is used only for the distance cut-off inside
        // SignRenderHelper.
        SignRenderHelper.render(renderState.frontText, renderState.backText, frontOffset, backOffset, poseStack, submitNodeCollector, renderState.lightCoords, new Vector3f(renderState.blockPos.getX(), renderState.blockPos.getY(), renderState.blockPos.getZ()));
        poseStack.popPose();
    }

    /**
     * Turns a facing into degrees, with south as zero, and the caller negates the result, so west
     * ends as -90. Up and down fall back to zero.
     */
    private float getYawFromDirection(Direction dir) {
        return switch (dir) {
            case SOUTH -> 0f; case WEST -> 90f; case NORTH -> 180f; case EAST -> -90f;
            default -> 0f;
        };
    }
}
