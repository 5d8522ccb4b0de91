/** Stand-in for Cobblemon's ShowdownService: the runner of Showdown, Cobblemon's GraalJS one unless set. */
package com.cobblemon.mod.common.battles.runner;

import com.cobblemon.mod.common.battles.runner.graal.GraalShowdownService;

public interface ShowdownService {
    Companion Companion = new Companion();

    /** Lets go of the runner's script context when the server stops. */
    void closeConnection();

    final class Companion {
        private ShowdownService service = new GraalShowdownService();

        public ShowdownService getService() { return service; }
        public void setService(ShowdownService service) { this.service = service; }
    }
}
