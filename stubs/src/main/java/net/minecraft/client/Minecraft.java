/** Stand-in for Minecraft's client: the singleplayer client with its player, level, screen, options and managers; ticks post ClientTickEvent, tick the player's input and apply the mouse's turn. */
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.DebugScreenOverlay;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.ReceivingLevelScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft {
    /**
     * Fixed false; Minecraft sets it when running on macOS.
     */
    public static final boolean ON_OSX = false;
    private static Minecraft instance;
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    public HitResult hitResult;
    public final Options options = new Options();
    public final Font font = new Font();
    public final GameRenderer gameRenderer = new GameRenderer();
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public final ParticleEngine particleEngine = new ParticleEngine();
    public final Gui gui = new Gui();
    public final MouseHandler mouseHandler = new MouseHandler(this);
    private final Window window = new Window();
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final MusicManager musicManager = new MusicManager();
    private final DebugScreenOverlay debugOverlay = new DebugScreenOverlay();
    private final ToastComponent toasts = new ToastComponent();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final DeltaTracker.Timer timer = new DeltaTracker.Timer();
    private final RenderTarget mainRenderTarget = new TextureTarget(854, 480, true, ON_OSX);
    private final Thread thread = Thread.currentThread();
    public ClientPacketListener connection;
    public ResourceManager resourceManager;
    public Entity cameraEntity;
    public Overlay overlay;
    public MinecraftServer singleplayerServer;
    public boolean paused;

    private Minecraft() { entityRenderDispatcher.camera = gameRenderer.getMainCamera(); }

    /**
     * Always false; Minecraft returns true under Fabulous graphics.
     */
    public static boolean useShaderTransparency() { return false; }

    public static Minecraft getInstance() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (screen != null) screen.tick();
        if (level != null && !paused) {
            level.tick(() -> true);
            // The client player's own tick reads its movement input, sneaking slows it (sneaking speed 0.3).
            if (player != null) player.input.tick(player.isShiftKeyDown(), 0.3F);
            particleEngine.tick();
        }
        soundManager.tick(paused);
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        // The frame after the tick turns the player by the mouse's movement since the last frame.
        mouseHandler.handleAccumulatedMovement();
    }

    /** Changes the client's level: sounds stop and the receiving screen shows, which closes once the level is there. */
    public void setLevel(ClientLevel level) {
        updateScreenAndTick(new ReceivingLevelScreen());
        this.level = level;
        // The screen closes at once; Minecraft's receiving screen stays until the level has loaded
        // around the player.
        setScreen(null);
    }

    /** The forced update on a level change: every sound is stopped, the camera goes back to the player and the screen is set. */
    private void updateScreenAndTick(Screen next) {
        soundManager.stop();
        cameraEntity = null;
        // No tick runs after the screen is set, unlike Minecraft's updateScreenAndTick.
        setScreen(next);
    }

    /** Middle click: selects the hotbar slot holding the aimed block's item; in creative it is put in the selected slot when no slot has it. Entities give nothing to pick here. */
    private void pickBlock() {
        if (player == null || level == null || !(hitResult instanceof BlockHitResult hit) || hit.getType() != HitResult.Type.BLOCK) return;
        // The block's own item is taken; Minecraft asks the block for its clone item, which can
        // differ.
        ItemStack picked = new ItemStack(level.getBlockState(hit.getBlockPos()).getBlock());
        if (picked.isEmpty()) return;
        Inventory inventory = player.getInventory();
        // Only the nine hotbar slots are searched; Minecraft also finds the item in the rest of
        // the inventory and brings it to the hotbar.
        for (int slot = 0; slot < 9; slot++) {
            if (ItemStack.isSameItemSameComponents(inventory.getItem(slot), picked)) {
                inventory.selected = slot;
                return;
            }
        }
        if (player.getAbilities().instabuild) inventory.setItem(inventory.selected, picked);
    }

    /**
     * Only swaps screens; Minecraft also shows the title or death screen when none is given and
     * grabs or releases the mouse.
     */
    public void setScreen(Screen next) {
        if (screen != null) screen.removed();
        screen = next;
        if (next != null) next.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
    }

    public Window getWindow() { return window; }

    public ClientPacketListener getConnection() { return connection; }

    public SoundManager getSoundManager() { return soundManager; }

    public TextureManager getTextureManager() { return textureManager; }

    public MusicManager getMusicManager() { return musicManager; }

    public DebugScreenOverlay getDebugOverlay() { return debugOverlay; }

    public ToastComponent getToasts() { return toasts; }

    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }

    public RenderBuffers renderBuffers() { return renderBuffers; }

    public RenderTarget getMainRenderTarget() { return mainRenderTarget; }

    public ResourceManager getResourceManager() { return resourceManager; }

    public DeltaTracker getTimer() { return timer; }

    public Entity getCameraEntity() { return cameraEntity != null ? cameraEntity : player; }

    public Overlay getOverlay() { return overlay; }

    public boolean isPaused() { return paused; }

    public boolean hasSingleplayerServer() { return singleplayerServer != null; }

    public MinecraftServer getSingleplayerServer() { return singleplayerServer; }

    public boolean isSameThread() { return Thread.currentThread() == thread; }
}
