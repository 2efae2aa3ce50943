package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.network.chat.Component;

/**
 * Stand-in for Minecraft's SubmitNodeCollector: custom geometry runs at once into the client's
 * buffer source, and submitted vanilla text lines are kept for a host to read.
 */
public class SubmitNodeCollector {
    public final List<Component> submittedText = new ArrayList<>();

    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        renderer.render(poseStack.last().copy(),
                Minecraft.getInstance().renderBuffers().bufferSource().getBuffer(renderType));
    }

    @FunctionalInterface
    public interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }
}
