/*
 * Runs the NeoForge mod end to end without a launcher. The mod is built on its own mod bus, and
 * its client subscriber class joins a separate game bus. Three frames of six signs are drawn
 * through SignHost, with a RenderFrameEvent.Post posted at the end of each frame. A LoggingOut
 * event then ends the session. Results are printed per frame, and the last frame's atlas pages are
 * written out as PNG files.
 */
package org.fentatix.sign_faster_neoforge;

import static net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING;
import static net.minecraft.world.level.block.state.properties.BlockStateProperties.ROTATION_16;
import static stubs.SignHost.text;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.state.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.CeilingHangingSignBlock;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.WallHangingSignBlock;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

import org.fentatix.sign_faster_neoforge.event.ClientEvents;

import stubs.SignHost;

/**
 * Starts the mod as NeoForge and the game would: constructs it, registers its client subscriber,
 * draws a few frames of signs around the camera and leaves the world.
 */
public class NeoForgeStart {
    public static void main(String[] args) throws Exception {
        IEventBus modBus = BusBuilder.builder().build();
        new Sign_faster_neoforge(modBus);
        IEventBus gameBus = BusBuilder.builder().build();
        // ClientEvents is registered on the game bus only if its @EventBusSubscriber lists
        // Dist.CLIENT; without that, no frame-end or logout handler would run here.
        if (Arrays.asList(ClientEvents.class.getAnnotation(EventBusSubscriber.class).value()).contains(Dist.CLIENT)) {
            gameBus.register(ClientEvents.class);
        }

        // The camera sits at the centre of block (0, 65, 0), so five signs are within about three
        // blocks of it. The sign at (60, 65, 0) is roughly 60 blocks off, which is the case
        // expected to get no quads.
        Minecraft.getInstance().gameRenderer.getMainCamera().setPosition(new Vec3(0.5, 65.5, 0.5));
        // One sign per kind: a standing sign at ROTATION_16 8 with a glowing red back, a wall sign
        // and a wall hanging sign facing the camera's block, a glowing ceiling sign, a side
        // holding only spaces, and the distant sign.
        List<SignBlockEntity> signs = List.of(
                new SignBlockEntity(new BlockPos(0, 65, 3), new StandingSignBlock().defaultBlockState().setValue(ROTATION_16, 8),
                        text(DyeColor.BLACK, false, "Welcome", "to the", "village"), text(DyeColor.RED, true, "back side")),
                new SignBlockEntity(new BlockPos(3, 65, 0), new WallSignBlock().defaultBlockState().setValue(HORIZONTAL_FACING, Direction.WEST),
                        text(DyeColor.BLUE, false, "Shop", "open 9-17"), text(DyeColor.BLACK, false)),
                new SignBlockEntity(new BlockPos(0, 66, -3), new CeilingHangingSignBlock().defaultBlockState().setValue(ROTATION_16, 0),
                        text(DyeColor.GREEN, true, "東京", "カフェ"), text(DyeColor.BLACK, false)),
                new SignBlockEntity(new BlockPos(-3, 65, 0), new WallHangingSignBlock().defaultBlockState().setValue(HORIZONTAL_FACING, Direction.EAST),
                        text(DyeColor.ORANGE, false, "Inn", "\uD83D\uDE00"), text(DyeColor.PURPLE, false, "Back soon")),
                new SignBlockEntity(new BlockPos(2, 65, 2), new StandingSignBlock().defaultBlockState(),
                        text(DyeColor.BLACK, false, "  "), text(DyeColor.BLACK, false)),
                new SignBlockEntity(new BlockPos(60, 65, 0), new StandingSignBlock().defaultBlockState(),
                        text(DyeColor.BLACK, false, "Far away"), text(DyeColor.BLACK, false)));

        // Frame 1 only makes the side images and quads appear from frame 2 on, so frame 3 has the
        // fully drawn set to export.
        for (int frame = 1; frame <= 3; frame++) {
            List<SignHost.Drawn> drawn = SignHost.drawFrame(signs, new CameraRenderState(),
                    () -> gameBus.post(new RenderFrameEvent.Post()));
            SignHost.print(frame, drawn);
            if (frame == 3) SignHost.writePngs(drawn, Path.of("target", "atlas"));
        }
        // Posted on the game bus, where ClientEvents listens, so the cache and atlas pages are
        // dropped as on a real logout.
        gameBus.post(new ClientPlayerNetworkEvent.LoggingOut());
        System.out.println("logged out: sign texture cache and atlas pages dropped");
    }
}
