/*
 * Draws sign text as one textured quad per side, taking texture coordinates from atlas regions
 * supplied by SignTextureManager_NeoForge. Signs whose centre is more than 48 blocks from the
 * camera are skipped, and a side whose lines are all blank gets no region and no quad. The back
 * quad has its U coordinates swapped and its normal flipped. getYawFromDirection is the
 * facing-to-yaw table both mixins use.
 */
package org.fentatix.sign_faster_neoforge.util;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class SignRenderHelper_NeoForge {

    /**
     * The quad spans 0.9 by 0.44 units before any scale applied by the caller's pose.
     */
    private static final float WIDTH_HALF = 0.45f;
    private static final float HEIGHT_HALF = 0.22f;

    public static void renderSignText(
            SignText frontText,
            SignText backText,
            float frontOffset,
            float backOffset,
            PoseStack matrices,
            MultiBufferSource vertexConsumers,
            int light,
            Vector3f signPos
    ) {
        // 距離チェック
        Vec3 cameraPos = Minecraft.getInstance().gameRenderer.getMainCamera().position();
        // Comparing squared distances avoids a square root; the limit is 48 * 48 = 2304.
        double distSq = cameraPos.distanceToSqr(signPos.x, signPos.y, signPos.z);
        if (distSq > 48.0 * 48.0) return;

        // A region is requested only for a side with visible text, so blank sides cause no atlas
        // work.
        SignTextureManager_NeoForge.AtlasRegion frontRegion = hasAnyText(frontText)
                ? SignTextureManager_NeoForge.getOrCreateRegion(frontText)
                : null;

        SignTextureManager_NeoForge.AtlasRegion backRegion = hasAnyText(backText)
                ? SignTextureManager_NeoForge.getOrCreateRegion(backText)
                : null;

        if (frontRegion != null) {
            matrices.pushPose();
            matrices.translate(0, 0, frontOffset);

            // 0xF000F0 packs block and sky light both at 15 (240 in each half), so glowing text
            // ignores the world light level.
            int lightToUse = frontText.hasGlowingText() ? 0xF000F0 : light;
            drawQuad(matrices, vertexConsumers, frontRegion, lightToUse, 1.0f, false);

            matrices.popPose();
        }

        if (backRegion != null) {
            matrices.pushPose();
            matrices.translate(0, 0, backOffset);

            int lightToUse = backText.hasGlowingText() ? 0xF000F0 : light;
            // isBack mirrors U so the back text reads left to right from behind; normalZ -1 faces
            // the quad the other way.
            drawQuad(matrices, vertexConsumers, backRegion, lightToUse, -1.0f, true);

            matrices.popPose();
        }
    }

    private static void drawQuad(
            PoseStack matrices,
            MultiBufferSource vc,
            SignTextureManager_NeoForge.AtlasRegion region,
            int light,
            float normalZ,
            boolean isBack
    ) {


        // Each atlas page has its own translucent entity render type, so regions on different
        // pages go to different buffers.
        VertexConsumer buffer = vc.getBuffer(RenderTypes.entityTranslucent(region.pageId));
        Matrix4f m = matrices.last().pose();

        // Swapping u1 and u2 mirrors the texture horizontally for the back face.
        float u1 = isBack ? region.u2 : region.u1;
        float u2 = isBack ? region.u1 : region.u2;
        float v1 = region.v1;
        float v2 = region.v2;

        // Vertices run top-left, top-right, bottom-right, bottom-left, with v1 on the top edge and
        // v2 on the bottom.
        buffer.addVertex(m, -WIDTH_HALF, +HEIGHT_HALF, 0f).setColor(255,255,255,255).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0f, 0f, normalZ);
        buffer.addVertex(m, +WIDTH_HALF, +HEIGHT_HALF, 0f).setColor(255,255,255,255).setUv(u2, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0f, 0f, normalZ);
        buffer.addVertex(m, +WIDTH_HALF, -HEIGHT_HALF, 0f).setColor(255,255,255,255).setUv(u2, v2).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0f, 0f, normalZ);
        buffer.addVertex(m, -WIDTH_HALF, -HEIGHT_HALF, 0f).setColor(255,255,255,255).setUv(u1, v2).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0f, 0f, normalZ);
    }


    private static boolean hasAnyText(SignText text) {
        // A null SignText counts as having no text.
        if(text == null) return false;
        // Reads the unfiltered lines; a line of only whitespace counts as blank.
        for (Component t : text.getMessages(false)){
            if(t != null && !t.getString().trim().isEmpty()) return true;
        }
        return false;
    }

    /**
     * SOUTH is yaw 0 and yaw grows by 90 going clockwise seen from above, so EAST is -90.
     */
    public static float getYawFromDirection(Direction direction) {
        return switch (direction) {
            case SOUTH -> 0.0f;
            case WEST -> 90.0f;
            case NORTH -> 180.0f;
            case EAST -> -90.0f;
            // Covers UP and DOWN, which carry no horizontal yaw.
            default -> 0.0f;
        };
    }
}
