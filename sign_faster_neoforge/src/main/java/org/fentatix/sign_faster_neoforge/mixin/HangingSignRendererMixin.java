/*
 * Injects into the end of AbstractSignRenderer.submit to draw text for ceiling and wall hanging
 * signs. It moves the pose stack to the block centre, rotates to the sign's facing, lowers and
 * enlarges it, then passes both text sides to SignRenderHelper_NeoForge.renderSignText. Any other
 * block pops the pose and returns, leaving those signs to SignBlockEntityRendererMixin, which
 * hooks the same method.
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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CeilingHangingSignBlock;
import net.minecraft.world.level.block.WallHangingSignBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

import org.joml.Vector3f;
import org.fentatix.sign_faster_neoforge.util.SignRenderHelper_NeoForge;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractSignRenderer.class)
public class HangingSignRendererMixin {
    /**
     * TAIL runs after vanilla submit has finished; its own text call is cancelled by
     * SignBlockEntityRendererMixin.
     */
    @Inject(method = "submit", at = @At("TAIL"))
    private void renderCustomText(SignRenderState renderState, PoseStack poseStack,
                                  SubmitNodeCollector nodeCollector, CameraRenderState cameraRenderState,
                                  CallbackInfo ci) {

        // Quads go to the client's shared buffer source, not to the nodeCollector passed in.
        MultiBufferSource.BufferSource bufferSource =
                Minecraft.getInstance().renderBuffers().bufferSource();

        // Both exit paths pop this push, so the caller's pose stack is left as found.
        poseStack.pushPose();

        BlockState state = renderState.blockState;
        Block block = state.getBlock();

        // Putting the origin at the block centre makes the following Y rotation turn about the
        // block's vertical axis.
        poseStack.translate(0.5, 0.5, 0.5);

        if (block instanceof CeilingHangingSignBlock) {
            // The minus applies to the int rotation before scaling; rotation 4 gives -4 * 360 / 16
            // = -90 degrees.
            float signRotation = -state.getValue(BlockStateProperties.ROTATION_16) * 360.0F / 16.0F;
            poseStack.mulPose(Axis.YP.rotationDegrees(signRotation));
            // Lower by 0.18 and scale by 1.16 to fit the text quad to the hanging board.
            poseStack.translate(0.0, -0.18, 0.0);
            poseStack.scale(1.16F, 1.16F, 1.16F);
        } else if (block instanceof WallHangingSignBlock) {
            // Wall facing comes from the shared yaw table; WEST gives 90, negated to -90.
            float signRotation = -SignRenderHelper_NeoForge.getYawFromDirection(state.getValue(BlockStateProperties.HORIZONTAL_FACING));
            poseStack.mulPose(Axis.YP.rotationDegrees(signRotation));
            poseStack.translate(0.0, -0.18, 0.0);
            poseStack.scale(1.16F, 1.16F, 1.16F);
        } else {
            // Pops before leaving so push and pop stay balanced for blocks this mixin does not
            // handle.
            poseStack.popPose();
            return;
        }

        // World-space block centre, used by the helper only for its camera distance check.
        Vector3f signPos = new Vector3f(
                renderState.blockPos.getX() + 0.5F,
                renderState.blockPos.getY() + 0.5F,
                renderState.blockPos.getZ() + 0.5F
        );

        // Front text sits 0.06 toward local +z and back text 0.06 toward -z.
        SignRenderHelper_NeoForge.renderSignText(
                renderState.frontText,
                renderState.backText,
                0.06f, -0.06f,
                poseStack, bufferSource, renderState.lightCoords,
                signPos
        );

        poseStack.popPose();
    }
}
