package net.minecraft.world.level.block.state.properties;

/** Stand-in for Minecraft's block state Property: a name and the value a new state takes. */
public record Property<T extends Comparable<T>>(String name, T defaultValue) {
}
