package org.fentatix.signfasterlegacy.client;

import net.fabricmc.api.ClientModInitializer;

public class SignfasterlegacyClient implements ClientModInitializer {

    /**
     * No client setup is needed here; all rendering changes come from the mixin classes.
     */
    @Override
    public void onInitializeClient() {
    }
}
