/** Stand-in for Cobblemon's MoLangFunctions: the standard query functions. */
package com.cobblemon.mod.common.api.molang;

import com.bedrockk.molang.runtime.struct.QueryStruct;
import java.util.Random;

public final class MoLangFunctions {
    public static final MoLangFunctions INSTANCE = new MoLangFunctions();
    private final Random random = new Random();

    private MoLangFunctions() {
    }

    public QueryStruct addStandardFunctions(QueryStruct query) {
        // This stub registers only three functions, while Cobblemon adds many more standard query
        // functions.
        return query.addFunction("random", p -> random.nextDouble())
                .addFunction("random_int", p -> (double) (int) p.getDouble(0) + random.nextInt(Math.max(1, (int) (p.getDouble(1) - p.getDouble(0)) + 1)))
                .addFunction("print", p -> { System.out.println(p.getString(0)); return 0.0; });
    }
}
