package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Stand-in for Minecraft's SignBlockEntity: a placed sign and the text of its two sides. */
public class SignBlockEntity {
    private final BlockPos pos;
    private final BlockState state;
    private final SignText frontText;
    private final SignText backText;

    /**
     * Texts are fixed here and may be null; Minecraft starts both sides as empty text that can
     * change.
     */
    public SignBlockEntity(BlockPos pos, BlockState state, SignText frontText, SignText backText) {
        this.pos = pos;
        this.state = state;
        this.frontText = frontText;
        this.backText = backText;
    }

    public BlockPos getBlockPos() { return pos; }
    public BlockState getBlockState() { return state; }
    public SignText getFrontText() { return frontText; }
    public SignText getBackText() { return backText; }
}
