package dev.alrarex.wormholes.client;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

/** Hooks the gameplay config screen into ModMenu's config button. */
public final class GameplayConfigMenu implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // ModMenu passes the parent screen to the GameplayConfigScreen constructor.
        return GameplayConfigScreen::new;
    }
}
