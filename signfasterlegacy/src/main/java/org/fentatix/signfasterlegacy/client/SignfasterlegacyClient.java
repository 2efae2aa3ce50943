package org.fentatix.signfasterlegacy.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;

import org.fentatix.signfasterlegacy.util.SignTextureManager;

public class SignfasterlegacyClient implements ClientModInitializer {

    /**
     * Rendering changes come from the mixin classes. Here the changed atlas pages are uploaded at the
     * end of each client tick, and pages and cache are dropped on disconnect.
     */
    @Override
    public void onInitializeClient() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> SignTextureManager.updateDirty());
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> SignTextureManager.clear());
    }
}
