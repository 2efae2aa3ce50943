package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** Stand-in for Minecraft's CeilingHangingSignBlock: ceiling hanging signs, as the NeoForge mod's version names them. */
public class CeilingHangingSignBlock extends Block {
    public CeilingHangingSignBlock() { super(BlockStateProperties.ROTATION_16); }
}
