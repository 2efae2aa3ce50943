package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/** Stand-in for Minecraft's StandingSignBlock: standing signs. */
public class StandingSignBlock extends Block {
    public StandingSignBlock() { super(BlockStateProperties.ROTATION_16); }
}
