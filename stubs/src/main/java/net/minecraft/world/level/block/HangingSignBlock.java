package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** Stand-in for Minecraft's HangingSignBlock: ceiling hanging signs, as the Fabric mod's version names them. */
public class HangingSignBlock extends Block {
    public HangingSignBlock() { super(BlockStateProperties.ROTATION_16); }
}
