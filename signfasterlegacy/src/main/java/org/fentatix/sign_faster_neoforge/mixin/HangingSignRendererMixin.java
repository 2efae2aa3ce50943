/*
 * Draws extra sign text after each hanging sign is rendered, using the block's own orientation. A
 * pose is pushed, moved to the block centre, turned to face the way the sign faces, shifted down
 * and enlarged, and then the front and back text go to SignRenderHelper_NeoForge.renderSignText.
 * Ceiling signs get their angle from the 16-step rotation value and wall signs from their
 * horizontal facing. Any other block draws nothing.
 */
package org.fentatix.sign_faster_neoforge.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.HangingSignRenderer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CeilingHangingSignBlock;
import net.minecraft.world.level.block.WallHangingSignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.joml.Vector3f;
import org.fentatix.sign_faster_neoforge.util.SignRenderHelper_NeoForge;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(HangingSignRenderer.class)
public class HangingSignRendererMixin {

    /**
     * TAIL runs this after the normal hanging sign drawing is done, so this text is layered on top
     * of it.
     */
    @Inject(method = "render", at = @At("TAIL"))
    private void renderCustomText(SignBlockEntity signEntity, float partialTick, PoseStack poseStack, 
                               MultiBufferSource bufferSource, int packedLight, int packedOverlay, CallbackInfo ci) {
        // Every exit pops this pose, so the caller's PoseStack stays balanced.
        poseStack.pushPose();

        BlockState state = signEntity.getBlockState();
        Block block = state.getBlock();

        // 统一的变换逻辑：先移动到中心，然后旋转，最后按照方块特定偏移
        poseStack.translate(0.5, 0.5, 0.5);

        if (block instanceof CeilingHangingSignBlock) {
            // Each rotation step is 22.5 degrees, so a value of 4 gives -90 degrees.
            float rot = -state.getValue(BlockStateProperties.ROTATION_16) * 360.0F / 16.0F;
            poseStack.mulPose(Axis.YP.rotationDegrees(rot));
            poseStack.translate(0.0, -0.18, 0.0);
            poseStack.scale(1.16f, 1.16f, 1.16f);
        } else if (block instanceof WallHangingSignBlock) {
            float rot = -SignRenderHelper_NeoForge.getYawFromDirection(state.getValue(BlockStateProperties.HORIZONTAL_FACING));
            poseStack.mulPose(Axis.YP.rotationDegrees(rot));
            poseStack.translate(0.0, -0.18, 0.0);
            poseStack.scale(1.16f, 1.16f, 1.16f);
        } else {
            // The pose must be popped before the early return, or the stack would be left one
            // level deeper.
            poseStack.popPose();
            return;
        }

        // 渲染文本
        Vector3f pos = new Vector3f(signEntity.getBlockPos().getX(), signEntity.getBlockPos().getY(), signEntity.getBlockPos().getZ());
        SignRenderHelper_NeoForge.renderSignText(signEntity.getFrontText(), signEntity.getBackText(),
            0.06F, -0.06F, poseStack, bufferSource, packedLight, pos);
        poseStack.popPose();
    }
}
