/** Stand-in for Cobblemon's GraalShowdownService: the Showdown runner's script context, a real GraalJS context made at
 *  its first use and kept until the server stops. Showdown's simulation is not loaded into it (no battle runs a turn
 *  here), only what its scripts keep at the top: the map of running battles (empty, as no simulated battle runs), the
 *  battle stream's class and the Dex's moves, which are Cobblemon's. */
package com.cobblemon.mod.common.battles.runner.graal;

import com.cobblemon.mod.common.api.moves.MoveTemplate;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.battles.runner.ShowdownService;
import com.google.gson.JsonObject;
import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.proxy.ProxyExecutable;

public class GraalShowdownService implements ShowdownService {
    private static final String SHOWDOWN = """
            globalThis.battleMap = new Map();
            globalThis.BS = { BattleStream: class BattleStream { _writeLine(type, message) {} } };
            globalThis.Dex = { moves: { get(name) {
              const id = String(name).toLowerCase().replace(/[^a-z0-9]/g, '');
              const data = cobblemonMove(id);
              return data ? Object.assign({ id: id, exists: true }, JSON.parse(data)) : { id: id, exists: false };
            } } };
            """;
    private Context context;

    public Context getContext() {
        if (context == null) {
            // No Graal compiler runs here, so the engine interprets; that is all this needs.
            context = Context.newBuilder("js").option("engine.WarnInterpreterOnly", "false").build();
            context.getBindings("js").putMember("cobblemonMove", (ProxyExecutable) args -> move(args[0].asString()));
            context.eval("js", SHOWDOWN);
        }
        return context;
    }

    /** A Cobblemon move as Showdown's Dex holds it, in JSON, or null for none. */
    private static String move(String id) {
        MoveTemplate template = Moves.getByName(id);
        if (template == null) return null;
        // Only name, category, PP and target are filled in, while Showdown's own Dex move entries
        // also carry basePower, type and accuracy.
        JsonObject move = new JsonObject();
        String category = template.getDamageCategory().getName();
        move.addProperty("name", template.getName());
        move.addProperty("category", Character.toUpperCase(category.charAt(0)) + category.substring(1));
        move.addProperty("pp", template.getPp());
        move.addProperty("target", template.getTarget());
        return move.toString();
    }

    @Override
    public void closeConnection() {
        if (context != null) context.close();
        context = null;
    }
}
