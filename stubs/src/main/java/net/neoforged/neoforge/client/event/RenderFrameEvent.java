package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Stand-in for NeoForge's RenderFrameEvent; Post is posted after each frame is drawn. */
public abstract class RenderFrameEvent extends Event {
    public static class Post extends RenderFrameEvent {
    }
}
