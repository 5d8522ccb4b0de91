package dev.alrarex.hyperspace;

import com.mojang.math.Transformation;

import dev.alrarex.Packets;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Replays pose tracks sent by the server on display entities, one pose per client tick.
 *
 * <p>Each pose is eight floats: translation (3), left rotation quaternion (4) and a uniform
 * scale (1).</p>
 *
 * @see HoopaSummon.Track
 */
public final class HoopaTracks {
    /** How many ticks a track waits for its entity before it is given up for lost. */
    private static final int WAIT = 40;

    /** The tracks being replayed, in arrival order. */
    private static final List<Playing> playing = new ArrayList<>();

    private HoopaTracks() {
    }

    /** One entity's poses, replayed front to back. */
    private static final class Playing {
        final int entity;
        final float[] poses;
        /** Where in {@link #poses} this entity has got to. */
        int at;
        /** Ticks spent waiting for the entity to exist. */
        int waited;

        Playing(final int entity, final float[] poses) {
            this.entity = entity;
            this.poses = poses;
        }
    }

    /** Queues each arriving track and replays it once a tick. */
    public static void register() {
        Packets.onClient(HoopaSummon.Track.TYPE, packet -> playing.add(new Playing(
                packet.entity(),
                packet.poses()
        )));
        NeoForge.EVENT_BUS.addListener((final ClientTickEvent.Post tick) -> {
            final Minecraft mc = Minecraft.getInstance();
            if (mc.level == null) {
                // With no level loaded, no queued entity ID can be found, so every track is
                // dropped rather than kept waiting.
                playing.clear();
                return;
            }
            // Tracks freeze while the game is paused.
            if (mc.isPaused()) {
                return;
            }
            // Tracks are removed through the iterator, so entries can end mid-loop without
            // skipping the next one.
            final Iterator<Playing> tracks = playing.iterator();
            while (tracks.hasNext()) {
                final Playing track = tracks.next();
                final Entity held = mc.level.getEntity(track.entity);
                if (!(held instanceof Display)) {
                    // The track may arrive before its entity; wait a while for it. Once the track
                    // has played anything, a missing entity means it is gone, so the track ends.
                    track.waited++;
                    // A track that has already played a pose ends the first tick its entity is
                    // missing. One still waiting is allowed WAIT ticks and is dropped on the 41st
                    // tick without it.
                    if (track.waited > WAIT || track.at > 0) {
                        tracks.remove();
                    }
                    continue;
                }
                final float[] p = track.poses;
                final int at = track.at;
                // The eighth float scales all three axes alike, and the right rotation stays
                // identity.
                HoopaFeed.pose(
                        (Display) held,
                        new Transformation(
                                new Vector3f(p[at], p[at + 1], p[at + 2]),
                                new Quaternionf(p[at + 3], p[at + 4], p[at + 5], p[at + 6]),
                                new Vector3f(p[at + 7], p[at + 7], p[at + 7]),
                                new Quaternionf()
                        ),
                        1
                );
                // Step past this pose's eight floats. For example, a 24-float track plays at 0, 8
                // and 16 over three ticks, and is removed once at reaches 24.
                track.at = at + 8;
                if (track.at >= p.length) {
                    tracks.remove();
                }
            }
        });
    }

}
