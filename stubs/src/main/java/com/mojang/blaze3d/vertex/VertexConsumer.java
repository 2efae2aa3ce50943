package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.List;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Stand-in for Minecraft's VertexConsumer: records each vertex for a host to read. */
public class VertexConsumer {
    /**
     * Unlike Minecraft, which writes each vertex into a buffer bound for drawing, this stub keeps
     * every vertex in a list for a host to read back.
     */
    public final List<Vertex> vertices = new ArrayList<>();

    public VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        vertices.add(new Vertex(pose.transformPosition(x, y, z, new Vector3f())));
        return this;
    }
    public VertexConsumer setColor(int r, int g, int b, int a) { return setColor(a << 24 | r << 16 | g << 8 | b); }
    public VertexConsumer setColor(int argb) { last().color = argb; return this; }
    public VertexConsumer setUv(float u, float v) { last().u = u; last().v = v; return this; }
    public VertexConsumer setOverlay(int overlay) { last().overlay = overlay; return this; }
    public VertexConsumer setLight(int light) { last().light = light; return this; }
    public VertexConsumer setNormal(float x, float y, float z) { last().normal = new Vector3f(x, y, z); return this; }

    private Vertex last() { return vertices.get(vertices.size() - 1); }

    public static final class Vertex {
        public final Vector3f position;
        public int color, overlay, light;
        public float u, v;
        public Vector3f normal;

        Vertex(Vector3f position) { this.position = position; }
    }
}
