package net.minecraft.world.level.block.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;

/** Stand-in for Minecraft's SignText: one side's four lines, dye colour and glow. */
public class SignText {
    private final Component[] messages;
    private final DyeColor color;
    private final boolean hasGlowingText;

    public SignText(Component[] messages, DyeColor color, boolean hasGlowingText) {
        this.messages = messages;
        this.color = color;
        this.hasGlowingText = hasGlowingText;
    }

    /** No chat filter runs here, so filtered and unfiltered lines are the same. */
    public Component[] getMessages(boolean filtered) { return messages; }
    public DyeColor getColor() { return color; }
    public boolean hasGlowingText() { return hasGlowingText; }
}
