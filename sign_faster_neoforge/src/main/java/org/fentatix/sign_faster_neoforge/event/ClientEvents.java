/*
 * Client-only static handlers tied to SignTextureManager_NeoForge's cache. One fires after every
 * rendered frame and calls updateDirtyTextures; the other fires when the local player logs out and
 * calls clearCache, so nothing in this class holds state of its own.
 */
package org.fentatix.sign_faster_neoforge.event;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

import org.fentatix.sign_faster_neoforge.Sign_faster_neoforge;
import org.fentatix.sign_faster_neoforge.util.SignTextureManager_NeoForge;

@EventBusSubscriber(modid = Sign_faster_neoforge.MODID, value = Dist.CLIENT)
public class ClientEvents {
    @SubscribeEvent
    public static void onRenderFrame(RenderFrameEvent.Post event) {
        // Post fires after the frame has been drawn, so the call comes after that frame's sign
        // submissions.
        SignTextureManager_NeoForge.updateDirtyTextures();
    }

    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // Called as the client leaves a world or server, before any later connection starts.
        SignTextureManager_NeoForge.clearCache();
    }
}
