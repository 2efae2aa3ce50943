/*
 * Adds two fields to the game's sign render state, so the renderer mixin can store a sign's block
 * state and position during extraction and read them at submit time.
 */
package org.fentatix.signfasterlegacy.mixin;

import net.minecraft.client.renderer.blockentity.state.SignRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.fentatix.signfasterlegacy.util.SignStateAccessor;
import org.spongepowered.asm.mixin.Mixin;

@Mixin(SignRenderState.class)
public class SignRenderStateMixin implements SignStateAccessor {
    /**
     * Both fields stay null until extraction sets them, and the submit hook draws nothing in that
     * case.
     */
    private BlockState sf$blockState;
    private BlockPos sf$pos;

    @Override public BlockState sf$getBlockState() { return sf$blockState; }
    @Override public void sf$setBlockState(BlockState state) { this.sf$blockState = state; }
    @Override public BlockPos sf$getPos() { return sf$pos; }
    @Override public void sf$setPos(BlockPos pos) { this.sf$pos = pos; }
}
