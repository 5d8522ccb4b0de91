/** Stand-in for Minecraft's MouseHandler: the cursor's movement is kept until the next frame, which turns the player by it (sensitivity 0.5). */
package net.minecraft.client;

public class MouseHandler {
    private final Minecraft minecraft;
    private boolean ignoreFirstMove = true;
    private double xpos, ypos;
    private double accumulatedDX, accumulatedDY;
    private long lastHandleMovementTime = System.nanoTime();

    public MouseHandler(Minecraft minecraft) { this.minecraft = minecraft; }

    /** The window's cursor callback: the first position is only taken, later ones add their movement. */
    public void onMove(long window, double x, double y) {
        if (!ignoreFirstMove) {
            accumulatedDX += x - xpos;
            accumulatedDY += y - ypos;
        }
        ignoreFirstMove = false;
        xpos = x;
        ypos = y;
    }

    /** Once a frame: turns the player by the movement kept since the last frame, which is then dropped. */
    public void handleAccumulatedMovement() {
        long now = System.nanoTime();
        double movementTime = (now - lastHandleMovementTime) / 1.0E9;
        lastHandleMovementTime = now;
        // Turns whether or not the mouse is grabbed; Minecraft only turns the player while the
        // cursor is grabbed and the window is active.
        turnPlayer(movementTime);
        accumulatedDX = 0;
        accumulatedDY = 0;
    }

    /** Turns the player by the kept movement: 0.15 degrees a pixel at the default sensitivity, the pitch held within ±90; the previous rotation turns along. */
    private void turnPlayer(double movementTime) {
        if (minecraft.player == null) return;
        float oldXRot = minecraft.player.getXRot();
        float yTurn = (float) accumulatedDX * 0.15F;
        float xRot = Math.max(-90.0F, Math.min(90.0F, oldXRot + (float) accumulatedDY * 0.15F));
        minecraft.player.setYRot(minecraft.player.getYRot() + yTurn);
        minecraft.player.setXRot(xRot);
        minecraft.player.yRotO += yTurn;
        minecraft.player.xRotO = Math.max(-90.0F, Math.min(90.0F, minecraft.player.xRotO + xRot - oldXRot));
    }
}
