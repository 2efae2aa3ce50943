/*
 * Draws each side of a sign as one textured quad taken from the atlas region that
 * SignTextureManager holds for that text. Signs beyond the distance cut-off are skipped, and so is
 * a side whose region is missing or still being built.
 */
package org.fentatix.signfasterlegacy.util;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.block.entity.SignText;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class SignRenderHelper {
    private static final float WIDTH_HALF = 0.45f, HEIGHT_HALF = 0.22f;

    public static void render(SignText frontText, SignText backText, float frontOffset, float backOffset, PoseStack ms, SubmitNodeCollector submitNodeCollector, int light, Vector3f pos) {
        // 2304 is 48 squared, so this compares squared distances and drops signs more than 48
        // blocks from the camera without taking a square root.
        if (Minecraft.getInstance().gameRenderer.mainCamera().position().distanceToSqr(pos.x, pos.y, pos.z) > 2304) return;
        drawSide(frontText, frontOffset, ms, submitNodeCollector, light, 1.0f, false);
        drawSide(backText, backOffset, ms, submitNodeCollector, light, -1.0f, true);
    }

    private static void drawSide(SignText text, float offset, PoseStack ms, SubmitNodeCollector submitNodeCollector, int light, float nZ, boolean flip) {
        SignTextureManager.AtlasRegion reg = SignTextureManager.getOrCreateRegion(text);
        if (reg == null) return;

        ms.pushPose();
        ms.translate(0f, 0f, offset);
        // Glowing text uses a fixed light value in place of the sign's light, so its brightness
        // does not follow the surroundings.
        int renderLight = text.hasGlowingText() ? 15728880 : light;

        submitNodeCollector.submitCustomGeometry(ms, RenderTypes.entityTranslucent(reg.pageId()), (entry, vc) -> {
            Matrix4f m = entry.pose();
            // The back face swaps the horizontal texture coordinates and turns its normal to
            // negative Z, so text seen from behind reads left to right.
            float u1 = flip ? reg.u2() : reg.u1(), u2 = flip ? reg.u1() : reg.u2();
            // Corners run top-left, top-right, bottom-right, bottom-left and form a 0.9 by 0.44
            // quad centred on the pose origin.
            vertex(vc, m, -WIDTH_HALF, HEIGHT_HALF, u1, reg.v1(), renderLight, nZ);
            vertex(vc, m, WIDTH_HALF, HEIGHT_HALF, u2, reg.v1(), renderLight, nZ);
            vertex(vc, m, WIDTH_HALF, -HEIGHT_HALF, u2, reg.v2(), renderLight, nZ);
            vertex(vc, m, -WIDTH_HALF, -HEIGHT_HALF, u1, reg.v2(), renderLight, nZ);
        });
        ms.popPose();
    }

    private static void vertex(VertexConsumer vc, Matrix4f m, float x, float y, float u, float v, int light, float nZ) {
        // Colour -1 sets every ARGB bit, which gives opaque white, and NO_OVERLAY adds no damage
        // tint.
        vc.addVertex(m, x, y, 0.0f).setColor(-1).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 0, nZ);
    }
}
