/*
 * Checks the Fabric mod's sign rendering by drawing frames through SignHost and reading back the
 * vertices, quad keys and atlas pages. It also reads the block state and position that the mod
 * adds to the render state. The client is initialized once, and a DISCONNECT fired before each
 * test empties the cache and pages. Each frame() call draws the given signs and then fires
 * END_CLIENT_TICK. A side's image is made in one frame and drawn from the next, so most tests
 * assert on the second frame.
 */
package org.fentatix.signfasterlegacy;

import static net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING;
import static net.minecraft.world.level.block.state.properties.BlockStateProperties.ROTATION_16;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static stubs.SignHost.text;

import java.util.List;
import java.util.stream.IntStream;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer.Vertex;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.SignRenderer;
import net.minecraft.client.renderer.blockentity.state.SignRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.HangingSignBlock;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.WallHangingSignBlock;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.fentatix.signfasterlegacy.client.SignfasterlegacyClient;
import org.fentatix.signfasterlegacy.util.SignStateAccessor;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.SignHost;
import stubs.SignHost.Drawn;

/** The Fabric mod's jobs, through its mixins as the agent weaves them into the sign renderer. */
class SignFasterLegacyTest {
    /**
     * A black, non-glowing side with no lines. As a back it adds no quad, and as both sides it
     * draws nothing at all.
     */
    private static final SignText BLANK = text(DyeColor.BLACK, false);

    @BeforeAll
    static void initializeClient() {
        // Runs once for all tests, since its handlers are reached through Fabric's static events.
        new SignfasterlegacyClient().onInitializeClient();
        // Camera at the origin, so signs at block (0, 0, 0) are near and the one at (49, 0, 0) is
        // far.
        Minecraft.getInstance().gameRenderer.mainCamera().setPosition(Vec3.ZERO);
    }

    @BeforeEach
    void disconnect() {
        // Runs before every test, so regions and pages from earlier tests cannot shift where this
        // test's sides land.
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new ClientPacketListener(), Minecraft.getInstance());
    }

    @Test
    void vanillaTextIsNotSubmittedForAnySignKind() {
        List<Drawn> drawn = frame(sign(new StandingSignBlock().defaultBlockState(), text(DyeColor.BLACK, false, "a")),
                sign(new WallSignBlock().defaultBlockState(), text(DyeColor.BLACK, false, "a")),
                sign(new HangingSignBlock().defaultBlockState(), text(DyeColor.BLACK, false, "a")),
                sign(new WallHangingSignBlock().defaultBlockState(), text(DyeColor.BLACK, false, "a")));
        // Covers all four sign kinds, with HangingSignBlock as the ceiling kind.
        drawn.forEach(d -> assertFalse(d.vanillaText()));
    }

    @Test
    void extractionStoresBlockStateAndPositionAndAnUnfilledStateDrawsNothing() {
        SignBlockEntity sign = sign(new WallSignBlock().defaultBlockState(), text(DyeColor.BLACK, false, "a"));
        SignRenderer renderer = new SignRenderer();
        SignRenderState filled = new SignRenderState();
        // Extraction is run outside any frame, to read what the mod stores on the state.
        renderer.extractRenderState(sign, filled, 0, Vec3.ZERO, null);
        // Read through the SignStateAccessor interface: the state must be the same object and the
        // position an equal one.
        assertSame(sign.getBlockState(), ((SignStateAccessor) filled).sf$getBlockState());
        assertEquals(sign.getBlockPos(), ((SignStateAccessor) filled).sf$getPos());

        PoseStack poseStack = new PoseStack();
        // A state that extraction never filled must let submit return without drawing anything.
        renderer.submit(new SignRenderState(), poseStack, new SubmitNodeCollector(), new CameraRenderState());
        assertTrue(poseStack.clear());
        // Nothing was written to any buffer of the game's buffer source.
        assertTrue(Minecraft.getInstance().renderBuffers().bufferSource().buffers().isEmpty());
    }

    @Test
    void standingAndWallSignsGetOneQuadPerWrittenSide() {
        SignBlockEntity standing = sign(new StandingSignBlock().defaultBlockState().setValue(ROTATION_16, 4),
                text(DyeColor.BLACK, false, "front"), text(DyeColor.BLACK, false, "back"));
        SignBlockEntity wall = sign(new WallSignBlock().defaultBlockState().setValue(HORIZONTAL_FACING, Direction.EAST),
                text(DyeColor.BLACK, false, "front"));
        frame(standing, wall);
        List<Drawn> drawn = frame(standing, wall);

        List<Vertex> s = drawn.get(0).vertices();
        assertEquals(8, s.size());
        // Standing and wall sides are scaled unevenly: 1.12 across, and 1.2 both up and in depth.
        Vector3f scale = new Vector3f(1.12f, 1.2f, 1.2f);
        // ROTATION_16 4 is 90 degrees, expected as yaw -90. The front sits at depth 0.005 and the
        // back at -0.07.
        assertAt(expected(-90, 0.35f, 0.04f, scale, 0.005f), s.get(0));
        assertAt(expected(-90, 0.35f, 0.04f, scale, -0.07f), s.get(4));
        // The back quad's U runs the other way, so its text is not mirrored when seen from behind.
        assertTrue(s.get(0).u < s.get(1).u && s.get(4).u > s.get(5).u, "back U mirrored");
        List<Vertex> w = drawn.get(1).vertices();
        assertEquals(4, w.size());
        // A wall sign facing EAST is at yaw 90, lifted 0.04 and moved -0.4 toward its wall; its
        // blank back adds no quad.
        assertAt(expected(90, 0.04f, -0.4f, scale, 0.005f), w.get(0));
    }

    @Test
    void hangingSignsAreLoweredScaledAndTextedOnBothSides() {
        SignBlockEntity ceiling = sign(new HangingSignBlock().defaultBlockState().setValue(ROTATION_16, 2),
                text(DyeColor.BLACK, false, "front"), text(DyeColor.BLACK, false, "back"));
        SignBlockEntity wall = sign(new WallHangingSignBlock().defaultBlockState().setValue(HORIZONTAL_FACING, Direction.NORTH),
                text(DyeColor.BLACK, false, "front"));
        frame(ceiling, wall);
        List<Drawn> drawn = frame(ceiling, wall);

        // Hanging signs are scaled evenly by 1.5.
        Vector3f scale = new Vector3f(1.5f);
        List<Vertex> c = drawn.get(0).vertices();
        // ROTATION_16 2 is 45 degrees, giving yaw -45. The sign is lowered by 0.17, with the front
        // at depth 0.045 and the back at -0.045.
        assertAt(expected(-45, -0.17f, 0, scale, 0.045f), c.get(0));
        assertAt(expected(-45, -0.17f, 0, scale, -0.045f), c.get(4));
        // Facing NORTH gives yaw -180, with the same lift, scale and depth.
        assertAt(expected(-180, -0.17f, 0, scale, 0.045f), drawn.get(1).vertices().get(0));
    }

    @Test
    void aSideGetsItsRegionOnceItsImageIsMadeAndKeepsIt() {
        SignBlockEntity plain = sign(new StandingSignBlock().defaultBlockState(), text(DyeColor.BLACK, false, "same"));
        SignBlockEntity twin = sign(new WallSignBlock().defaultBlockState(), text(DyeColor.BLACK, false, "same"));
        SignBlockEntity glowing = sign(new StandingSignBlock().defaultBlockState(), text(DyeColor.BLACK, true, "same"));
        // Both sides are BLANK.
        SignBlockEntity empty = sign(new StandingSignBlock().defaultBlockState(), BLANK);
        // About 49 blocks from the camera at the origin.
        SignBlockEntity far = new SignBlockEntity(new BlockPos(49, 0, 0), new StandingSignBlock().defaultBlockState(),
                text(DyeColor.BLACK, false, "far"), BLANK);

        // The first frame only makes images, so none of the five signs gets quads yet.
        assertTrue(frame(plain, twin, glowing, empty, far).stream().allMatch(d -> d.quads().isEmpty()));
        List<Drawn> drawn = frame(plain, twin, glowing, empty, far);
        Vertex p = drawn.get(0).vertices().get(0), t = drawn.get(1).vertices().get(0), g = drawn.get(2).vertices().get(0);
        // The same text on a standing sign and a wall sign shares one image, and so the same UV.
        assertEquals(p.u, t.u);
        assertEquals(p.v, t.v);
        // Glow gives the side a separate image, placed at a different U.
        assertNotEquals(p.u, g.u);
        assertEquals(0xF00000, p.light);
        // 15728880 is 0xF000F0, the glowing light; plain sides get 0xF00000.
        assertEquals(15728880, g.light);
        // The blank sign and the far sign get no quads even on the second frame.
        assertTrue(drawn.get(3).quads().isEmpty());
        assertTrue(drawn.get(4).quads().isEmpty());
    }

    @Test
    void theClientTickUploadsChangedPagesAndDisconnectDropsThem() {
        SignBlockEntity sign = sign(new StandingSignBlock().defaultBlockState(), text(DyeColor.RED, false, "red"));
        frame(sign);
        // Page 0 already shows the red text after one frame, because the tick at that frame's end
        // uploaded it.
        assertTrue(SignHost.shows(Identifier.fromNamespaceAndPath("sf", "atlas_0"), 0xFFFF0000));
        assertFalse(frame(sign).get(0).quads().isEmpty());
        // Kept so it can be compared by identity after the disconnect.
        Object page = texture("atlas_0");

        // Calls the @BeforeEach method directly to fire DISCONNECT in the middle of the test.
        disconnect();
        // The cache was dropped, so this frame remakes the image and draws nothing; the next frame
        // draws it again.
        assertTrue(frame(sign).get(0).quads().isEmpty());
        assertFalse(frame(sign).get(0).quads().isEmpty());
        // Page 0 is a new texture object once it has been made again.
        assertNotSame(page, texture("atlas_0"));
    }

    @Test
    void pastTwoThousandFortyEightRegionsTheLeastRecentlyUsedSlotIsFreed() {
        // Drawn once and never again, which makes "eldest" the least recently used region.
        frame(sign(new StandingSignBlock().defaultBlockState(), text(DyeColor.BLACK, false, "eldest")));
        // 2048 distinct texts bring the number of regions up to the cap.
        frame(signs(2048));
        SignBlockEntity late = sign(new StandingSignBlock().defaultBlockState(), text(DyeColor.BLACK, false, "late"));
        // "late" needs one more region, so eldest's region is freed and reused.
        frame(late);
        Drawn drawn = frame(late).get(0);

        // Page 0 at U 0, V 0, the slot that "eldest" held.
        assertEquals("sf:atlas_0", drawn.quads().keySet().iterator().next().texture().toString());
        assertEquals(0f, drawn.vertices().get(0).u);
        assertEquals(0f, drawn.vertices().get(0).v);
    }

    @Test
    void aFullPageLeadsToASecondPage() {
        // 200 distinct texts fill page 0, which holds 200 regions.
        frame(signs(200));
        SignBlockEntity next = sign(new StandingSignBlock().defaultBlockState(), text(DyeColor.BLACK, false, "next"));
        frame(next);
        Drawn drawn = frame(next).get(0);

        // The next image starts page 1 at U 0.
        assertEquals("sf:atlas_1", drawn.quads().keySet().iterator().next().texture().toString());
        assertEquals(0f, drawn.vertices().get(0).u);
    }

    /**
     * One-sided sign: its back is BLANK.
     */
    private static SignBlockEntity sign(BlockState state, SignText front) { return sign(state, front, BLANK); }

    private static SignBlockEntity sign(BlockState state, SignText front, SignText back) {
        // Every sign sits at block (0, 0, 0), near the camera at the origin.
        return new SignBlockEntity(new BlockPos(0, 0, 0), state, front, back);
    }

    private static SignBlockEntity[] signs(int count) {
        // Each text is "n" plus its index, all in black, so every sign needs an image of its own.
        return IntStream.range(0, count).mapToObj(i -> sign(new StandingSignBlock().defaultBlockState(),
                text(DyeColor.BLACK, false, "n" + i))).toArray(SignBlockEntity[]::new);
    }

    private static List<Drawn> frame(SignBlockEntity... signs) {
        // Each call is one frame followed by one END_CLIENT_TICK, where changed pages are
        // uploaded.
        return SignHost.drawFrame(List.of(signs), new CameraRenderState(),
                () -> ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(Minecraft.getInstance()));
    }

    /** The quad's top-left corner for a sign at the origin turned by yaw, then moved, scaled and offset. */
    private static Vector3f expected(float yaw, float lift, float forward, Vector3f scale, float depth) {
        // Depth is applied after the scale, so it is scaled too; for example, back depth -0.07 at
        // scale 1.2 ends 0.084 behind the sign plane.
        return new Matrix4f().translate(0.5f, 0.5f, 0.5f).rotateY((float) Math.toRadians(yaw)).translate(0, lift, forward)
                .scale(scale).translate(0, 0, depth).transformPosition(-0.45f, 0.22f, 0, new Vector3f());
    }

    private static void assertAt(Vector3f expected, Vertex vertex) {
        // A vertex passes if it lies within 1e-4 of the expected corner, which allows for float
        // rounding through the matrix chain.
        assertTrue(expected.distance(vertex.position) < 1e-4, () -> "expected " + expected + " but was " + vertex.position);
    }

    private static Object texture(String page) {
        // Page textures live in the "sf" namespace under ids atlas_0, atlas_1 and so on.
        return Minecraft.getInstance().getTextureManager().getTexture(Identifier.fromNamespaceAndPath("sf", page));
    }
}
