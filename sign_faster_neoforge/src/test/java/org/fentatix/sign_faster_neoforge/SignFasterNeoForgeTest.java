/*
 * Checks the NeoForge mod's sign rendering by drawing frames through SignHost and reading back the
 * vertices, quad keys and atlas pages. All tests share one static game bus, with ClientEvents
 * registered once. A LoggingOut event posted before each test empties the cache and pages, so
 * every test starts from nothing. Each frame() call draws the given signs and then posts
 * RenderFrameEvent.Post. A side's image is made during one frame and drawn only from the next, so
 * most tests draw twice and assert on the second frame.
 */
package org.fentatix.sign_faster_neoforge;

import static net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING;
import static net.minecraft.world.level.block.state.properties.BlockStateProperties.ROTATION_16;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static stubs.SignHost.text;

import java.util.List;
import java.util.stream.IntStream;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer.Vertex;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.SignRenderer;
import net.minecraft.client.renderer.blockentity.state.SignRenderState;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CeilingHangingSignBlock;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.WallHangingSignBlock;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

import org.fentatix.sign_faster_neoforge.event.ClientEvents;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.SignHost;
import stubs.SignHost.Drawn;

/** The NeoForge mod's jobs, through its mixins as the agent weaves them into the sign renderer. */
class SignFasterNeoForgeTest {
    /**
     * Static so that the single registration in registerClientEvents, and the logout posted in
     * leaveWorld, reach every test.
     */
    private static final IEventBus GAME_BUS = BusBuilder.builder().build();
    /**
     * A black, non-glowing side with no lines, used as the back of one-sided signs; such a back
     * adds no quad.
     */
    private static final SignText BLANK = text(DyeColor.BLACK, false);

    @BeforeAll
    static void registerClientEvents() {
        GAME_BUS.register(ClientEvents.class);
        // Camera at the origin, so signs that sign() places at block (0, 0, 0) are close and the
        // one at (49, 0, 0) counts as far.
        Minecraft.getInstance().gameRenderer.getMainCamera().setPosition(Vec3.ZERO);
    }

    @BeforeEach
    void leaveWorld() {
        // Runs before every test so that regions, images and pages left by an earlier test cannot
        // change where this test's sides land in the atlas.
        GAME_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
    }

    @Test
    void vanillaTextIsNotSubmittedForAnySignKind() {
        List<Drawn> drawn = frame(sign(new StandingSignBlock().defaultBlockState(), text(DyeColor.BLACK, false, "a")),
                sign(new WallSignBlock().defaultBlockState(), text(DyeColor.BLACK, false, "a")),
                sign(new CeilingHangingSignBlock().defaultBlockState(), text(DyeColor.BLACK, false, "a")),
                sign(new WallHangingSignBlock().defaultBlockState(), text(DyeColor.BLACK, false, "a")));
        // vanillaText() being false for all four kinds means the game's own text submit was
        // skipped for each of them.
        drawn.forEach(d -> assertFalse(d.vanillaText()));
    }

    @Test
    void standingAndWallSignsGetOneQuadPerWrittenSide() {
        SignBlockEntity standing = sign(new StandingSignBlock().defaultBlockState().setValue(ROTATION_16, 4),
                text(DyeColor.BLACK, false, "front"), text(DyeColor.BLACK, false, "back"));
        SignBlockEntity wall = sign(new WallSignBlock().defaultBlockState().setValue(HORIZONTAL_FACING, Direction.EAST),
                text(DyeColor.BLACK, false, "front"));
        // Warm-up frame: it only makes the images, and nothing from it is asserted.
        frame(standing, wall);
        List<Drawn> drawn = frame(standing, wall);

        List<Vertex> s = drawn.get(0).vertices();
        // Eight vertices are two quads: vertices 0 to 3 are the front and 4 to 7 are the back.
        assertEquals(8, s.size());
        // ROTATION_16 4 is 4 × 22.5 = 90 degrees, expected here as yaw -90. The front sits at
        // depth 0.005 and the back at -0.09 behind it.
        assertAt(expected(-90, 0.35f, 0.04f, 1, 0.005f), s.get(0));
        assertAt(expected(-90, 0.35f, 0.04f, 1, -0.09f), s.get(4));
        // The back quad runs U in the opposite direction, so its text is not mirrored when seen
        // from behind.
        assertTrue(s.get(0).u < s.get(1).u && s.get(4).u > s.get(5).u, "back U mirrored");
        List<Vertex> w = drawn.get(1).vertices();
        // The wall sign's blank back adds nothing, leaving four vertices.
        assertEquals(4, w.size());
        // A wall sign facing EAST is expected at yaw 90, lifted 0.025 and moved -0.4 toward its
        // wall.
        assertAt(expected(90, 0.025f, -0.4f, 1, 0.005f), w.get(0));
    }

    @Test
    void hangingSignsAreLoweredScaledAndTextedOnBothSides() {
        SignBlockEntity ceiling = sign(new CeilingHangingSignBlock().defaultBlockState().setValue(ROTATION_16, 2),
                text(DyeColor.BLACK, false, "front"), text(DyeColor.BLACK, false, "back"));
        SignBlockEntity wall = sign(new WallHangingSignBlock().defaultBlockState().setValue(HORIZONTAL_FACING, Direction.NORTH),
                text(DyeColor.BLACK, false, "front"));
        frame(ceiling, wall);
        List<Drawn> drawn = frame(ceiling, wall);

        List<Vertex> c = drawn.get(0).vertices();
        // Hanging signs use lift -0.18, scale 1.16 and depths of ±0.06. ROTATION_16 2 is 45
        // degrees, giving yaw -45.
        assertAt(expected(-45, -0.18f, 0, 1.16f, 0.06f), c.get(0));
        assertAt(expected(-45, -0.18f, 0, 1.16f, -0.06f), c.get(4));
        // The wall hanging sign facing NORTH is expected at yaw -180, with the same lift, scale
        // and depth as the ceiling sign.
        assertAt(expected(-180, -0.18f, 0, 1.16f, 0.06f), drawn.get(1).vertices().get(0));
    }

    @Test
    void everyEarlyReturnKeepsThePoseStackBalancedAndOtherBlocksDrawNothing() {
        // A plain Block is included to cover a state that is not a sign at all.
        for (Block block : List.of(new StandingSignBlock(), new WallSignBlock(), new CeilingHangingSignBlock(),
                new WallHangingSignBlock(), new Block())) {
            SignRenderer renderer = new SignRenderer();
            SignRenderState state = new SignRenderState();
            // Fills the render state straight from the block entity, outside any frame, so that
            // submit is exercised on its own.
            renderer.extractRenderState(sign(block.defaultBlockState(), text(DyeColor.BLACK, false, "x")), state, 0, Vec3.ZERO, null);
            PoseStack poseStack = new PoseStack();
            renderer.submit(state, poseStack, new SubmitNodeCollector(), new CameraRenderState());
            // clear() returning true is what this test takes as every push having been popped; the
            // block's class name labels the failing case.
            assertTrue(poseStack.clear(), block.getClass().getSimpleName());
        }
        SignBlockEntity other = sign(new Block().defaultBlockState(), text(DyeColor.BLACK, false, "x"));
        frame(other);
        // Even on the second frame, a block entity whose state is a plain Block gets no quads.
        assertTrue(frame(other).get(0).quads().isEmpty());
    }

    @Test
    void aSideIsDrawnFromItsAtlasRegionOnceItsImageIsMade() {
        SignBlockEntity plain = sign(new StandingSignBlock().defaultBlockState(), text(DyeColor.BLACK, false, "same"));
        SignBlockEntity twin = sign(new WallSignBlock().defaultBlockState(), text(DyeColor.BLACK, false, "same"));
        SignBlockEntity glowing = sign(new StandingSignBlock().defaultBlockState(), text(DyeColor.BLACK, true, "same"));

        // The frame that makes the images draws nothing for any of the three signs.
        assertTrue(frame(plain, twin, glowing).stream().allMatch(d -> d.quads().isEmpty()));
        List<Drawn> drawn = frame(plain, twin, glowing);
        Vertex p = drawn.get(0).vertices().get(0), t = drawn.get(1).vertices().get(0), g = drawn.get(2).vertices().get(0);
        // The same text on a standing sign and a wall sign yields the same quad keys and the same
        // UV, so the two share one image.
        assertEquals(drawn.get(0).quads().keySet(), drawn.get(1).quads().keySet());
        assertEquals(p.u, t.u);
        assertEquals(p.v, t.v);
        // Glow changes only the vertex light here: 0xF00000 for plain sides against 0xF000F0 for
        // glowing ones, which adds 0xF0 in the low bits.
        assertEquals(0xF00000, p.light);
        assertEquals(0xF000F0, g.light);
    }

    @Test
    void blankAndFarSidesGetNothingAndAnUndrawableGlyphDoublesTheRegion() {
        // Lines holding only a space or a tab count as blank.
        SignBlockEntity blank = sign(new StandingSignBlock().defaultBlockState(), text(DyeColor.BLACK, false, " ", "\t"));
        // About 49 blocks from the camera at the origin, far enough that its written front gets no
        // quad.
        SignBlockEntity far = new SignBlockEntity(new BlockPos(49, 0, 0), new StandingSignBlock().defaultBlockState(),
                text(DyeColor.BLACK, false, "far"), BLANK);
        // Its one escaped character is a case the test expects to need a region twice as wide and
        // twice as tall.
        SignBlockEntity unknown = sign(new StandingSignBlock().defaultBlockState(), text(DyeColor.BLACK, false, "\u0378"));
        frame(blank, far, unknown);
        List<Drawn> drawn = frame(blank, far, unknown);

        assertTrue(drawn.get(0).quads().isEmpty());
        assertTrue(drawn.get(1).quads().isEmpty());
        List<Vertex> u = drawn.get(2).vertices();
        // The double region spans 192/1024 of U and 100/1024 of V. Halved, a region is 96 by 50 in
        // 1/1024 units, so a page fits 10 columns by 20 rows, or 200 regions; that is why 401
        // images spill onto page 2.
        assertEquals(192 / 1024f, u.get(1).u - u.get(0).u, 1e-6);
        assertEquals(100 / 1024f, u.get(2).v - u.get(1).v, 1e-6);
    }

    @Test
    void frameEndUploadsAtMostTwoChangedPagesPerCall() {
        // 401 images fill pages 0 and 1 and start page 2.
        frame(signs(401, DyeColor.RED));
        // SignHost.shows reports whether a page's uploaded texture contains the red text's colour.
        // Pages 0 and 1 have it after the single frame-end post this frame made.
        assertTrue(SignHost.shows(Identifier.fromNamespaceAndPath("sf", "sf_signs_atlas_0"), 0xFFFF0000));
        assertTrue(SignHost.shows(Identifier.fromNamespaceAndPath("sf", "sf_signs_atlas_1"), 0xFFFF0000));
        // Page 2 has been filled but not yet uploaded, because one frame-end post uploads at most
        // two changed pages.
        assertFalse(SignHost.shows(Identifier.fromNamespaceAndPath("sf", "sf_signs_atlas_2"), 0xFFFF0000));
        // A second post, with no new drawing, uploads the page still pending.
        GAME_BUS.post(new RenderFrameEvent.Post());
        assertTrue(SignHost.shows(Identifier.fromNamespaceAndPath("sf", "sf_signs_atlas_2"), 0xFFFF0000));
    }

    @Test
    void loggingOutDropsCacheAndPagesAndALaterFrameMakesThemAgain() {
        SignBlockEntity sign = sign(new StandingSignBlock().defaultBlockState(), text(DyeColor.BLACK, false, "again"));
        frame(sign);
        assertFalse(frame(sign).get(0).quads().isEmpty());
        // Kept so it can be compared by identity after the logout.
        Object page = Minecraft.getInstance().getTextureManager().getTexture(Identifier.fromNamespaceAndPath("sf", "sf_signs_atlas_0"));
        // 401 new images leave page 2 queued for upload when the player logs out.
        frame(signs(401, DyeColor.BLACK));

        GAME_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        // After logout, the texture manager no longer returns the old page 0 object for that id.
        assertNotSame(page, Minecraft.getInstance().getTextureManager().getTexture(Identifier.fromNamespaceAndPath("sf", "sf_signs_atlas_0")));
        // With the cache gone, this frame only remakes the image and draws nothing; the following
        // frame draws it again.
        assertTrue(frame(sign).get(0).quads().isEmpty());
        assertFalse(frame(sign).get(0).quads().isEmpty());
    }

    @Test
    void pastTwoThousandFortyEightRegionsTheLeastRecentlyUsedSlotIsFreed() {
        // "eldest" is drawn in one frame and never again, which makes it the least recently used
        // region.
        frame(sign(new StandingSignBlock().defaultBlockState(), text(DyeColor.BLACK, false, "eldest")));
        // 2048 more distinct texts bring the number of regions up to the cap.
        frame(signs(2048, DyeColor.BLACK));
        SignBlockEntity late = sign(new StandingSignBlock().defaultBlockState(), text(DyeColor.BLACK, false, "late"));
        // Making the image for "late" needs one region past the cap, so the least recently used
        // region, eldest's, is freed.
        frame(late);
        Drawn drawn = frame(late).get(0);

        // "late" lands where "eldest" was: page 0 at U 0, V 0.
        assertEquals("sf:sf_signs_atlas_0", drawn.quads().keySet().iterator().next().texture().toString());
        assertEquals(0f, drawn.vertices().get(0).u);
        assertEquals(0f, drawn.vertices().get(0).v);
    }

    @Test
    void aDoubleRegionNeverWrapsPastTheLastColumnOrRow() {
        // 189 images leave free only slot 189, in the last column, and the last row: no 2x2 block fits.
        frame(signs(189, DyeColor.BLACK));
        // The escaped character needs a double region, two columns by two rows.
        SignBlockEntity wide = sign(new StandingSignBlock().defaultBlockState(), text(DyeColor.BLACK, false, "\u0378"));
        frame(wide);
        Drawn drawn = frame(wide).get(0);

        // With no 2×2 block free on page 0, the double region starts page 1 at its origin instead
        // of wrapping.
        assertEquals("sf:sf_signs_atlas_1", drawn.quads().keySet().iterator().next().texture().toString());
        assertEquals(0f, drawn.vertices().get(0).u);
        assertEquals(0f, drawn.vertices().get(0).v);
    }

    /**
     * One-sided sign: its back is BLANK.
     */
    private static SignBlockEntity sign(BlockState state, SignText front) { return sign(state, front, BLANK); }

    private static SignBlockEntity sign(BlockState state, SignText front, SignText back) {
        // Every sign sits at block (0, 0, 0), near the camera set in registerClientEvents.
        return new SignBlockEntity(new BlockPos(0, 0, 0), state, front, back);
    }

    private static SignBlockEntity[] signs(int count, DyeColor color) {
        // Each text is "n" plus its index, so every sign needs an image of its own and count
        // equals the number of regions requested.
        return IntStream.range(0, count).mapToObj(i -> sign(new StandingSignBlock().defaultBlockState(),
                text(color, false, "n" + i))).toArray(SignBlockEntity[]::new);
    }

    private static List<Drawn> frame(SignBlockEntity... signs) {
        // One frame: the signs are drawn, then RenderFrameEvent.Post is posted on GAME_BUS as the
        // frame end, where changed pages get uploaded.
        return SignHost.drawFrame(List.of(signs), new CameraRenderState(), () -> GAME_BUS.post(new RenderFrameEvent.Post()));
    }

    /** The quad's top-left corner for a sign at the origin turned by yaw, then moved, scaled and offset. */
    private static Vector3f expected(float yaw, float lift, float forward, float scale, float depth) {
        // Depth is applied after the scale, so it is scaled too; for example, depth 0.06 at scale
        // 1.16 ends about 0.07 from the sign plane.
        return new Matrix4f().translate(0.5f, 0.5f, 0.5f).rotateY((float) Math.toRadians(yaw)).translate(0, lift, forward)
                .scale(scale).translate(0, 0, depth).transformPosition(-0.45f, 0.22f, 0, new Vector3f());
    }

    private static void assertAt(Vector3f expected, Vertex vertex) {
        // A vertex passes if it lies within 1e-4 of the expected corner, which allows for float
        // rounding through the matrix chain.
        assertTrue(expected.distance(vertex.position) < 1e-4, () -> "expected " + expected + " but was " + vertex.position);
    }
}
