/** Stand-in for Brigadier's CommandContext: the source and parsed arguments a command runs with. */
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final Map<String, ParsedArgument<S, ?>> arguments;
    private final Command<S> command;

    public CommandContext(S source, Map<String, ParsedArgument<S, ?>> arguments, Command<S> command) {
        this.source = source;
        this.arguments = arguments;
        this.command = command;
    }

    public S getSource() { return source; }
    public Command<S> getCommand() { return command; }

    @SuppressWarnings("unchecked")
    public <V> V getArgument(String name, Class<V> clazz) {
        ParsedArgument<S, ?> argument = arguments.get(name);
        if (argument == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        Object result = argument.getResult();
        if (clazz.isInstance(result) || wraps(clazz, result.getClass())) return (V) result;
        throw new IllegalArgumentException("Argument '" + name + "' is defined as " + result.getClass().getSimpleName() + ", not " + clazz);
    }

    /**
     * Only int, double and boolean are mapped to their wrappers here, while Brigadier maps every
     * primitive, so asking for long.class with a Long result throws in this stub but not in
     * Brigadier.
     */
    private static boolean wraps(Class<?> primitive, Class<?> boxed) {
        return primitive == int.class && boxed == Integer.class || primitive == double.class && boxed == Double.class
                || primitive == boolean.class && boxed == Boolean.class;
    }
}
