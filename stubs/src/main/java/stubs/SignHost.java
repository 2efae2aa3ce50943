package stubs;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.AbstractSignRenderer;
import net.minecraft.client.renderer.blockentity.HangingSignRenderer;
import net.minecraft.client.renderer.blockentity.SignRenderer;
import net.minecraft.client.renderer.blockentity.state.SignRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CeilingHangingSignBlock;
import net.minecraft.world.level.block.HangingSignBlock;
import net.minecraft.world.level.block.WallHangingSignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.phys.Vec3;

/**
 * Stands in for the part of the game loop that draws signs, for both mods' starts and tests:
 * makes sign text, draws a frame as the game does, prints what reached the buffers and writes
 * uploaded textures to PNG.
 */
public final class SignHost {
    /** What one sign put into the buffer source in a frame, and whether vanilla text was submitted. */
    public record Drawn(SignBlockEntity sign, Map<RenderType, List<VertexConsumer.Vertex>> quads, boolean vanillaText) {
        /** Every vertex the sign drew, across its render types. */
        public List<VertexConsumer.Vertex> vertices() {
            return quads.values().stream().flatMap(List::stream).toList();
        }
    }

    private SignHost() {
    }

    /** One sign side: up to four lines, the rest left empty. */
    public static SignText text(DyeColor color, boolean glowing, String... lines) {
        Component[] messages = new Component[4];
        for (int i = 0; i < 4; i++) messages[i] = Component.literal(i < lines.length ? lines[i] : "");
        return new SignText(messages, color, glowing);
    }

    /**
     * One frame: each sign extracted and submitted by the renderer for its kind, with the pose at the
     * block relative to the camera and the camera state of the mod's Minecraft version; then the
     * client's queued tasks run, once the sign images in flight are drawn, and endOfFrame.
     */
    public static List<Drawn> drawFrame(List<SignBlockEntity> signs, Object cameraState, Runnable endOfFrame) {
        Minecraft minecraft = Minecraft.getInstance();
        Vec3 camera = minecraft.gameRenderer.getMainCamera().position();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        List<Drawn> drawn = new ArrayList<>();
        for (SignBlockEntity sign : signs) {
            Block block = sign.getBlockState().getBlock();
            AbstractSignRenderer renderer = block instanceof CeilingHangingSignBlock || block instanceof HangingSignBlock
                    || block instanceof WallHangingSignBlock ? new HangingSignRenderer() : new SignRenderer();
            SignRenderState state = new SignRenderState();
            renderer.extractRenderState(sign, state, 0f, camera, null);
            PoseStack poseStack = new PoseStack();
            poseStack.translate(sign.getBlockPos().getX() - camera.x(), sign.getBlockPos().getY() - camera.y(),
                    sign.getBlockPos().getZ() - camera.z());
            SubmitNodeCollector collector = new SubmitNodeCollector();
            if (cameraState instanceof CameraRenderState neoForgeCamera) {
                renderer.submit(state, poseStack, collector, neoForgeCamera);
            } else {
                renderer.submit(state, poseStack, collector, (net.minecraft.client.renderer.state.level.CameraRenderState) cameraState);
            }
            Map<RenderType, List<VertexConsumer.Vertex>> quads = new LinkedHashMap<>();
            buffers.buffers().forEach((type, consumer) -> quads.put(type, List.copyOf(consumer.vertices)));
            buffers.endBatch();
            drawn.add(new Drawn(sign, quads, !collector.submittedText.isEmpty()));
        }
        // The game would show a late image some frames later; waiting here makes each run the same.
        ForkJoinPool.commonPool().awaitQuiescence(30, TimeUnit.SECONDS);
        minecraft.runAllTasks();
        endOfFrame.run();
        return drawn;
    }

    public static void print(int frame, List<Drawn> drawn) {
        for (Drawn d : drawn) {
            System.out.printf("frame %d  %s at %s  vanilla text: %s%n", frame,
                    d.sign().getBlockState().getBlock().getClass().getSimpleName(), d.sign().getBlockPos(),
                    d.vanillaText() ? "submitted" : "none");
            if (d.quads().isEmpty()) System.out.println("    nothing drawn");
            d.quads().forEach((type, vertices) -> {
                System.out.printf("    %s %s%n", type.name(), type.texture());
                for (VertexConsumer.Vertex v : vertices)
                    System.out.printf("      pos (%7.3f, %7.3f, %7.3f)  uv (%.4f, %.4f)  light 0x%06X%n",
                            v.position.x, v.position.y, v.position.z, v.u, v.v, v.light);
            });
        }
    }

    /** Writes what the screen shows of each texture the frame drew with, as dir/namespace_path.png. */
    public static void writePngs(List<Drawn> drawn, Path dir) throws IOException {
        Files.createDirectories(dir);
        Set<Identifier> textures = new LinkedHashSet<>();
        drawn.forEach(d -> d.quads().keySet().forEach(type -> textures.add(type.texture())));
        for (Identifier id : textures) {
            Path file = dir.resolve(id.namespace() + "_" + id.path().replace('/', '_') + ".png");
            ImageIO.write(shown(id), "png", file.toFile());
            System.out.println("wrote " + file);
        }
    }

    /** Whether what the screen shows of a texture holds a pixel of this colour. */
    public static boolean shows(Identifier texture, int argb) {
        BufferedImage shown = shown(texture);
        for (int y = 0; y < shown.getHeight(); y++)
            for (int x = 0; x < shown.getWidth(); x++) if (shown.getRGB(x, y) == argb) return true;
        return false;
    }

    private static BufferedImage shown(Identifier texture) {
        return ((DynamicTexture) Minecraft.getInstance().getTextureManager().getTexture(texture)).shown();
    }
}
