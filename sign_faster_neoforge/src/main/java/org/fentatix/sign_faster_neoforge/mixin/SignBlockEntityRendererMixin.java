/*
 * Replaces vanilla sign text rendering. The cancellable HEAD injection stops submitSignText for
 * every AbstractSignRenderer, hanging signs included, and the submit TAIL injection redraws text
 * for standing and wall signs through SignRenderHelper_NeoForge. Hanging signs fall to the early
 * return here and get their text from HangingSignRendererMixin instead.
 */
package org.fentatix.sign_faster_neoforge.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.AbstractSignRenderer;
import net.minecraft.client.renderer.blockentity.state.SignRenderState;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.joml.Vector3f;
import org.fentatix.sign_faster_neoforge.util.SignRenderHelper_NeoForge;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractSignRenderer.class)
public abstract class SignBlockEntityRendererMixin {
    /**
     * Cancels unconditionally, so vanilla draws no sign text of any kind and the submit injections
     * draw it instead.
     */
    @Inject(method = "submitSignText", at = @At("HEAD"), cancellable = true)
    private void cancelDefaultText(CallbackInfo ci) {
        ci.cancel();
    }

    @Inject(method = "submit", at = @At("TAIL"))
    private void renderCustomText(SignRenderState renderState, PoseStack poseStack,
                                  SubmitNodeCollector nodeCollector, CameraRenderState camera,
                                  CallbackInfo ci) {

        MultiBufferSource.BufferSource bufferSource =
                Minecraft.getInstance().renderBuffers().bufferSource();

        poseStack.pushPose();
        // Centres the origin on the block so the rotation below turns about its vertical axis.
        poseStack.translate(0.5D, 0.5D, 0.5D);

        BlockState blockState = renderState.blockState;
        Block block = blockState.getBlock();

        if (block instanceof StandingSignBlock) {
            // ROTATION_16 runs from 0 to 15; a value of 8 gives -8 * 360 / 16 = -180 degrees.
            float signRotation = -blockState.getValue(BlockStateProperties.ROTATION_16) * 360.0F / 16.0F;
            poseStack.mulPose(Axis.YP.rotationDegrees(signRotation));

            // Raises the text 0.35 and moves it 0.04 along local +z to place it on the board above
            // the post.
            poseStack.translate(0.0, 0.35, 0.04);
        }
        else if (block instanceof WallSignBlock) {
            Direction direction = blockState.getValue(BlockStateProperties.HORIZONTAL_FACING);
            // Uses the same facing-to-yaw table as the hanging wall sign; NORTH gives 180, rotated
            // by -180.
            poseStack.mulPose(Axis.YP.rotationDegrees(-SignRenderHelper_NeoForge.getYawFromDirection(direction)));

            // Shifts the text plane 0.4 along local -z from the block centre and 0.025 up, onto
            // the wall-mounted board.
            poseStack.translate(0.0f, 0.025f, -0.4f);
        } else {
            // Keeps the pose stack balanced for hanging signs and other blocks, which are skipped
            // here.
            poseStack.popPose();
            return;
        }

        Vector3f signPos = new Vector3f(
                renderState.blockPos.getX() + 0.5F,
                renderState.blockPos.getY() + 0.5F,
                renderState.blockPos.getZ() + 0.5F
        );

        // The offsets are uneven: front text sits 0.005 toward +z and back text 0.09 toward -z
        // from the translated origin.
        SignRenderHelper_NeoForge.renderSignText(
                renderState.frontText,
                renderState.backText,
                0.005f,
                -0.09f,
                poseStack, bufferSource, renderState.lightCoords,
                signPos
        );

        poseStack.popPose();
    }
}
