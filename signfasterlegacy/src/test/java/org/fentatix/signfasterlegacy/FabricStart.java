/*
 * Runs the Fabric mod end to end without a launcher. The client entrypoint named in
 * fabric.mod.json is built by reflection and initialized. Three frames of six signs are then drawn
 * through SignHost, with END_CLIENT_TICK fired after each frame, and a DISCONNECT event ends the
 * session. The tick does the job that the frame-end event does in the NeoForge run. Results are
 * printed per frame, and the last frame's atlas pages are written out as PNG files.
 */
package org.fentatix.signfasterlegacy;

import static net.minecraft.world.level.block.state.properties.BlockStateProperties.HORIZONTAL_FACING;
import static net.minecraft.world.level.block.state.properties.BlockStateProperties.ROTATION_16;
import static stubs.SignHost.text;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.HangingSignBlock;
import net.minecraft.world.level.block.StandingSignBlock;
import net.minecraft.world.level.block.WallHangingSignBlock;
import net.minecraft.world.level.block.WallSignBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.phys.Vec3;

import stubs.SignHost;

/**
 * Starts the mod as Fabric and the game would: makes the client entrypoint fabric.mod.json names,
 * draws a few frames of signs around the camera with a client tick after each, and disconnects.
 */
public class FabricStart {
    public static void main(String[] args) throws Exception {
        // Reads fabric.mod.json from the system class path as UTF-8; try-with-resources closes the
        // reader once the entrypoint has been built and initialized.
        try (Reader modJson = new InputStreamReader(ClassLoader.getSystemResourceAsStream("fabric.mod.json"), StandardCharsets.UTF_8)) {
            JsonObject entrypoints = new JsonParser().parse(modJson).getAsJsonObject().getAsJsonObject("entrypoints");
            // Only the first client entrypoint is used; any later entries in the array are not
            // run.
            String client = entrypoints.getAsJsonArray("client").get(0).getAsString();
            ((ClientModInitializer) Class.forName(client).getDeclaredConstructor().newInstance()).onInitializeClient();
        }

        // One Minecraft instance holds the camera and is passed to both the tick and the
        // disconnect callbacks.
        Minecraft minecraft = Minecraft.getInstance();
        // The camera sits at the centre of block (0, 65, 0), so five signs lie within about three
        // blocks. The sign at (60, 65, 0) is far out, which is the case expected to get no quads.
        minecraft.gameRenderer.mainCamera().setPosition(new Vec3(0.5, 65.5, 0.5));
        // One sign per kind, including a glowing red back side, a glowing ceiling sign with
        // non-Latin text, a sign with no lines on either side, and the distant sign.
        List<SignBlockEntity> signs = List.of(
                new SignBlockEntity(new BlockPos(0, 65, 3), new StandingSignBlock().defaultBlockState().setValue(ROTATION_16, 8),
                        text(DyeColor.BLACK, false, "Welcome", "to the", "village"), text(DyeColor.RED, true, "back side")),
                new SignBlockEntity(new BlockPos(3, 65, 0), new WallSignBlock().defaultBlockState().setValue(HORIZONTAL_FACING, Direction.WEST),
                        text(DyeColor.BLUE, false, "Shop", "open 9-17"), text(DyeColor.BLACK, false)),
                new SignBlockEntity(new BlockPos(0, 66, -3), new HangingSignBlock().defaultBlockState().setValue(ROTATION_16, 0),
                        text(DyeColor.GREEN, true, "東京", "カフェ"), text(DyeColor.BLACK, false)),
                new SignBlockEntity(new BlockPos(-3, 65, 0), new WallHangingSignBlock().defaultBlockState().setValue(HORIZONTAL_FACING, Direction.EAST),
                        text(DyeColor.ORANGE, false, "Inn"), text(DyeColor.PURPLE, false, "Back soon")),
                new SignBlockEntity(new BlockPos(2, 65, 2), new StandingSignBlock().defaultBlockState(),
                        text(DyeColor.BLACK, false), text(DyeColor.BLACK, false)),
                new SignBlockEntity(new BlockPos(60, 65, 0), new StandingSignBlock().defaultBlockState(),
                        text(DyeColor.BLACK, false, "Far away"), text(DyeColor.BLACK, false)));

        // Frame 1 only makes the images and quads appear from frame 2, so frame 3 has the full set
        // to write out.
        for (int frame = 1; frame <= 3; frame++) {
            // END_CLIENT_TICK after each draw is where the mod uploads changed atlas pages.
            List<SignHost.Drawn> drawn = SignHost.drawFrame(signs, new CameraRenderState(),
                    () -> ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(minecraft));
            SignHost.print(frame, drawn);
            if (frame == 3) SignHost.writePngs(drawn, Path.of("target", "atlas"));
        }
        // Fired through Fabric's invoker with a fresh ClientPacketListener, so the mod's handler
        // drops its cache and pages.
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new ClientPacketListener(), minecraft);
        System.out.println("disconnected: sign texture cache and atlas pages dropped");
    }
}
