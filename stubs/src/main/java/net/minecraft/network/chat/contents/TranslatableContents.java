/** Stand-in for Minecraft's TranslatableContents: a language key with arguments, resolved through Language. */
package net.minecraft.network.chat.contents;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public final class TranslatableContents implements ComponentContents {
    private final String key, fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) { this.key = key; this.fallback = fallback; this.args = args; }

    public String getKey() { return key; }
    public String getFallback() { return fallback; }
    public Object[] getArgs() { return args; }

    @Override
    public String resolve() {
        String format = fallback == null ? Language.getInstance().getOrDefault(key) : Language.getInstance().getOrDefault(key, fallback);
        StringBuilder out = new StringBuilder();
        int next = 0;
        // An index outside args gives empty text here, and an unknown or trailing % stays as
        // written; Minecraft instead shows the whole unformatted string for a bad placeholder.
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            if (c != '%' || i + 1 >= format.length()) { out.append(c); continue; }
            int j = i + 1;
            while (j < format.length() && Character.isDigit(format.charAt(j))) j++;
            if (j >= format.length()) { out.append(format, i, j); break; }
            if (format.charAt(j) == '%') { out.append('%'); i = j; continue; }
            int index = next;
            if (j > i + 1 && j + 1 < format.length() && format.charAt(j) == '$' && format.charAt(j + 1) == 's') {
                index = Integer.parseInt(format.substring(i + 1, j)) - 1;
                j++;
            } else if (j == i + 1 && format.charAt(j) == 's') {
                next++;
            } else { out.append(c); continue; }
            out.append(index >= 0 && index < args.length ? arg(args[index]) : "");
            i = j;
        }
        return out.toString();
    }

    private static String arg(Object o) { return o instanceof Component c ? c.getString() : String.valueOf(o); }
    @Override public String toString() { return "translation{key='" + key + "', args=" + java.util.Arrays.toString(args) + "}"; }
}
