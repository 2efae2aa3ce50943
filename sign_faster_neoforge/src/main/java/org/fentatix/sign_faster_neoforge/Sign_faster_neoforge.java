/*
 * Mod entry class registered under MODID; its constructor receives the mod event bus but registers
 * nothing on it.
 */
package org.fentatix.sign_faster_neoforge;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;

@Mod(Sign_faster_neoforge.MODID)
public class Sign_faster_neoforge {
    public static final String MODID = "sign_faster_neoforge";

    public Sign_faster_neoforge(IEventBus modEventBus) {

    }
}
