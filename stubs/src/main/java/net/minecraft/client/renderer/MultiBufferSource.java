package net.minecraft.client.renderer;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.rendertype.RenderType;

/** Stand-in for Minecraft's MultiBufferSource: one recording vertex consumer per render type. */
public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    class BufferSource implements MultiBufferSource {
        private final Map<RenderType, VertexConsumer> buffers = new LinkedHashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return buffers.computeIfAbsent(renderType, type -> new VertexConsumer());
        }

        /** What has been recorded since the last endBatch, for a host to read. */
        public Map<RenderType, VertexConsumer> buffers() { return buffers; }

        /** Draws the batch; here that empties it. */
        public void endBatch() { buffers.clear(); }
    }
}
