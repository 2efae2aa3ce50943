package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** Stand-in for Minecraft's Block: a kind of block and the state properties it has. */
public class Block {
    private final BlockState defaultState;

    public Block(Property<?>... properties) { defaultState = new BlockState(this, properties); }

    public BlockState defaultBlockState() { return defaultState; }
}
