/*
 * Replaces the vanilla text drawing of standing and wall signs: one injection cancels the
 * renderer's own text method, and another, run after its render method finishes, builds a new pose
 * and passes the sign's front and back text to SignRenderHelper_NeoForge. The pose starts at the
 * block centre, turns by the sign's rotation or facing, then shifts by an offset that depends on
 * the block type, so the text follows the sign's orientation.
 */
package org.fentatix.sign_faster_neoforge.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.SignRenderer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.joml.Vector3f;
import org.fentatix.sign_faster_neoforge.util.SignRenderHelper_NeoForge;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SignRenderer.class)
public abstract class SignBlockEntityRendererMixin {

    /**
     * Suppresses vanilla sign text entirely, so text comes only from renderCustomText and is not
     * drawn twice.
     */
    @Inject(method = "renderSignText", at = @At("HEAD"), cancellable = true)
    private void cancelDefaultText(CallbackInfo ci) {
        ci.cancel();
    }

    /**
     * Injected at TAIL, so vanilla has already drawn the sign body and this text is drawn on top
     * of it.
     */
    @Inject(method = "render", at = @At("TAIL"))
    private void renderCustomText(SignBlockEntity signEntity, float partialTick, PoseStack poseStack, 
                               MultiBufferSource bufferSource, int packedLight, int packedOverlay, CallbackInfo ci) {
        // Pushed once and popped on both exits, keeping the caller's pose stack balanced.
        poseStack.pushPose();
        
        // 统一的变换逻辑，先移到方块中心
        poseStack.translate(0.5, 0.5, 0.5);
          
        BlockState state = signEntity.getBlockState();
        Block block = state.getBlock();

        // ROTATION_16 runs from 0 to 15 in 22.5° steps; for example, value 8 gives -180°, turning
        // the text to face the opposite way.
        if (block instanceof StandingSignBlock) {
            // 立式告示牌：使用详细的角度旋转
            float rot = -state.getValue(BlockStateProperties.ROTATION_16) * 360.0F / 16.0F;
            poseStack.mulPose(Axis.YP.rotationDegrees(rot));
            // Applied after the rotation, so the 0.35 rise and 0.04 shift follow the sign's own
            // axes, not world axes.
            poseStack.translate(0.0, 0.35, 0.04);
        } else if (block instanceof WallSignBlock) {
            // 挂墙告示牌：使用方向旋转
            float yaw = -SignRenderHelper_NeoForge.getYawFromDirection(state.getValue(BlockStateProperties.HORIZONTAL_FACING));
            poseStack.mulPose(Axis.YP.rotationDegrees(yaw));
            // Follows the rotation, so the offset runs along the sign's facing.
            poseStack.translate(0.0, 0.025, -0.4);
        } else {
            // Other sign blocks: undo the push and render nothing.
            poseStack.popPose();
            return;
        }

        // 渲染文本
        Vector3f pos = new Vector3f(signEntity.getBlockPos().getX(), signEntity.getBlockPos().getY(), signEntity.getBlockPos().getZ());
        // The block position is converted to float coordinates, and both text sides go to the
        // helper in one call.
        SignRenderHelper_NeoForge.renderSignText(signEntity.getFrontText(), signEntity.getBackText(),
            0.005F, -0.09F, poseStack, bufferSource, packedLight, pos);
        poseStack.popPose();
    }
}
