/** Stand-in for Brigadier's DoubleArgumentType: a double within bounds. */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

public class DoubleArgumentType implements ArgumentType<Double> {
    private final double minimum;
    private final double maximum;

    private DoubleArgumentType(double minimum, double maximum) { this.minimum = minimum; this.maximum = maximum; }

    public static DoubleArgumentType doubleArg() { return doubleArg(-Double.MAX_VALUE); }
    public static DoubleArgumentType doubleArg(double min) { return doubleArg(min, Double.MAX_VALUE); }
    public static DoubleArgumentType doubleArg(double min, double max) { return new DoubleArgumentType(min, max); }
    public static double getDouble(CommandContext<?> context, String name) { return context.getArgument(name, Double.class); }

    @Override
    public Double parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        double result = reader.readDouble();
        String error = result < minimum ? "Double must not be less than " + minimum + ", found " + result
                : result > maximum ? "Double must not be more than " + maximum + ", found " + result : null;
        if (error == null) return result;
        reader.setCursor(start);
        // Each failure gets a new SimpleCommandExceptionType, so getType() differs from
        // Brigadier's shared built-in too-low and too-high types, though the message text matches.
        throw new SimpleCommandExceptionType(new LiteralMessage(error)).createWithContext(reader);
    }

    @Override public String toString() { return "double(" + minimum + ", " + maximum + ")"; }
}
