package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** Stand-in for Minecraft's WallSignBlock: wall signs. */
public class WallSignBlock extends Block {
    public WallSignBlock() { super(BlockStateProperties.HORIZONTAL_FACING); }
}
