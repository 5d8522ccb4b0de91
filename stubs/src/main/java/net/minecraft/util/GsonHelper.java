/** Stand-in for Minecraft's GsonHelper: typed reads from JSON objects. */
package net.minecraft.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

public final class GsonHelper {
    private GsonHelper() {}

    private static JsonElement need(JsonObject o, String name) {
        JsonElement e = o.get(name);
        if (e == null || e.isJsonNull()) throw new JsonSyntaxException("Missing " + name);
        return e;
    }

    private static JsonElement primitive(JsonObject o, String name, String what) {
        JsonElement e = need(o, name);
        if (!e.isJsonPrimitive()) throw new JsonSyntaxException("Expected " + name + " to be a " + what);
        return e;
    }

    public static String getAsString(JsonObject o, String name) { return primitive(o, name, "string").getAsString(); }
    public static String getAsString(JsonObject o, String name, String def) { return o.has(name) ? getAsString(o, name) : def; }
    /**
     * Any JSON primitive passes the check here, so the string "5" reads as 5 and true throws
     * NumberFormatException; Minecraft's typed reads throw JsonSyntaxException unless the value is
     * a JSON number.
     */
    public static double getAsDouble(JsonObject o, String name) { return primitive(o, name, "number").getAsDouble(); }
    public static double getAsDouble(JsonObject o, String name, double def) { return o.has(name) ? getAsDouble(o, name) : def; }
    public static float getAsFloat(JsonObject o, String name) { return primitive(o, name, "number").getAsFloat(); }
    public static float getAsFloat(JsonObject o, String name, float def) { return o.has(name) ? getAsFloat(o, name) : def; }
    public static int getAsInt(JsonObject o, String name) { return primitive(o, name, "number").getAsInt(); }
    public static int getAsInt(JsonObject o, String name, int def) { return o.has(name) ? getAsInt(o, name) : def; }
    public static long getAsLong(JsonObject o, String name) { return primitive(o, name, "number").getAsLong(); }
    public static long getAsLong(JsonObject o, String name, long def) { return o.has(name) ? getAsLong(o, name) : def; }
    public static boolean getAsBoolean(JsonObject o, String name, boolean def) { return o.has(name) ? primitive(o, name, "boolean").getAsBoolean() : def; }

    public static JsonObject getAsJsonObject(JsonObject o, String name) {
        JsonElement e = need(o, name);
        if (!e.isJsonObject()) throw new JsonSyntaxException("Expected " + name + " to be a JsonObject");
        return e.getAsJsonObject();
    }

    public static JsonObject getAsJsonObject(JsonObject o, String name, JsonObject def) { return o.has(name) ? getAsJsonObject(o, name) : def; }

    public static JsonArray getAsJsonArray(JsonObject o, String name) {
        JsonElement e = need(o, name);
        if (!e.isJsonArray()) throw new JsonSyntaxException("Expected " + name + " to be a JsonArray");
        return e.getAsJsonArray();
    }
}
