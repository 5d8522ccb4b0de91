/** Stand-in for Minecraft's TreeNodePosition: lays out an advancement tab, plainly: each node a column right of its parent, each leaf on its own row, a parent on its first child's row. */
package net.minecraft.advancements;

public class TreeNodePosition {
    public static void run(AdvancementNode root) { place(root, 0, new int[1]); }

    private static void place(AdvancementNode node, int column, int[] rows) {
        int row = rows[0];
        // Unlike Minecraft, nodes without a display still take a column here.
        node.advancement().display().ifPresent(display -> display.setLocation(column, row));
        for (AdvancementNode child : node.children()) place(child, column + 1, rows);
        if (!node.children().iterator().hasNext()) rows[0]++;
    }
}
