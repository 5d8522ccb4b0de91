/** Stand-in for Brigadier's Suggestion: text offered to replace a range of the input. */
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.context.StringRange;

public class Suggestion {
    private final StringRange range;
    private final String text;

    public Suggestion(StringRange range, String text) { this.range = range; this.text = text; }

    public StringRange getRange() { return range; }
    public String getText() { return text; }

    /** This suggestion widened to the given range, with the input around it filled in. */
    public Suggestion expand(String command, StringRange wider) {
        if (wider.equals(range)) return this;
        String before = wider.getStart() < range.getStart() ? command.substring(wider.getStart(), range.getStart()) : "";
        String after = wider.getEnd() > range.getEnd() ? command.substring(range.getEnd(), wider.getEnd()) : "";
        return new Suggestion(wider, before + text + after);
    }

    @Override public boolean equals(Object o) { return o instanceof Suggestion s && range.equals(s.range) && text.equals(s.text); }
    @Override public int hashCode() { return 31 * range.hashCode() + text.hashCode(); }
    @Override public String toString() { return "Suggestion{range=" + range + ", text='" + text + "'}"; }
}
