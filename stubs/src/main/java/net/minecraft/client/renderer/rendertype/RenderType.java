package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

/** Stand-in for Minecraft's RenderType: a named way of drawing with the texture it binds. */
public record RenderType(String name, Identifier texture) {
}
