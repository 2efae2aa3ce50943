package net.minecraft.network.chat;

/** Stand-in for Minecraft's Component, literal text only; equal and hashing by content. */
public record Component(String text) {
    public static Component literal(String text) { return new Component(text); }

    public String getString() { return text; }
}
