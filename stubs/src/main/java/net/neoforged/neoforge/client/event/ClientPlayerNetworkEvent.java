package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Stand-in for NeoForge's ClientPlayerNetworkEvent; LoggingOut is posted on leaving a world. */
public abstract class ClientPlayerNetworkEvent extends Event {
    public static class LoggingOut extends ClientPlayerNetworkEvent {
    }
}
