package net.minecraft.client.renderer.blockentity.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for Minecraft's SignRenderState: what extraction takes from a sign for drawing. */
public class SignRenderState {
    public BlockPos blockPos;
    public BlockState blockState;
    public int lightCoords;
    public SignText frontText;
    public SignText backText;
}
