package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

/** Stand-in for Minecraft's BlockStateProperties. */
public class BlockStateProperties {
    /**
     * Any integer passes here; Minecraft's rotation property allows only 0 to 15.
     */
    public static final Property<Integer> ROTATION_16 = new Property<>("rotation", 0);
    public static final Property<Direction> HORIZONTAL_FACING = new Property<>("facing", Direction.NORTH);
}
