/** Stand-in for CobbleNav's SpawnResultData: what a spawn detail yields, as CobbleNav shows it. */
package com.metacontent.cobblenav.spawndata.resultdata;

import com.cobblemon.mod.common.api.spawning.detail.SpawnDetail;
import net.minecraft.server.level.ServerPlayer;

public interface SpawnResultData {
    Companion Companion = new Companion();

    SpawnDetail getDetail();

    final class Companion {
        public SpawnResultData fromDetail(SpawnDetail detail, ServerPlayer player) {
            return detail == null ? null : () -> detail;
        }
    }
}
