package net.minecraft.client.multiplayer;

/** Stand-in for Minecraft's ClientPacketListener, the client's connection to a world; only passed along. */
public class ClientPacketListener {
}
