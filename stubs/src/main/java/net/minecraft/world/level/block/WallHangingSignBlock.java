package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** Stand-in for Minecraft's WallHangingSignBlock: wall hanging signs. */
public class WallHangingSignBlock extends Block {
    public WallHangingSignBlock() { super(BlockStateProperties.HORIZONTAL_FACING); }
}
