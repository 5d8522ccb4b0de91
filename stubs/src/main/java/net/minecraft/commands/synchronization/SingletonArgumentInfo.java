/** Stand-in for Minecraft's SingletonArgumentInfo: info for an argument type that has no settings. */
package net.minecraft.commands.synchronization;

import com.mojang.brigadier.arguments.ArgumentType;
import java.util.function.Supplier;

public class SingletonArgumentInfo<A extends ArgumentType<?>> implements ArgumentTypeInfo<A, SingletonArgumentInfo<A>.Template> {
    private final Template template;

    private SingletonArgumentInfo(Supplier<A> constructor) { this.template = new Template(constructor); }

    public static <T extends ArgumentType<?>> SingletonArgumentInfo<T> contextFree(Supplier<T> constructor) { return new SingletonArgumentInfo<>(constructor); }

    @Override public Template unpack(A argument) { return template; }

    public final class Template implements ArgumentTypeInfo.Template<A> {
        private final Supplier<A> constructor;

        Template(Supplier<A> constructor) { this.constructor = constructor; }

        /**
         * This takes no build context, whereas Minecraft's instantiate receives a
         * CommandBuildContext and contextFree ignores it.
         */
        @Override public A instantiate() { return constructor.get(); }
    }
}
