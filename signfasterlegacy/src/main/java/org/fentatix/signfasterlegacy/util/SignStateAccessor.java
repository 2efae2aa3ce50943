/*
 * Getters and setters that the render-state mixin implements and the renderer mixin reaches
 * through a cast.
 */
package org.fentatix.signfasterlegacy.util;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public interface SignStateAccessor {
    BlockState sf$getBlockState();
    void sf$setBlockState(BlockState state);
    BlockPos sf$getPos();
    void sf$setPos(BlockPos pos);
}
