/** Stand-in for Cobblemon's ShowdownService: the runner of Showdown (none is run here). */
package com.cobblemon.mod.common.battles.runner;

public interface ShowdownService {
    Companion Companion = new Companion();

    final class Companion {
        private ShowdownService service = new ShowdownService() {};

        public ShowdownService getService() { return service; }
        public void setService(ShowdownService service) { this.service = service; }
    }
}
