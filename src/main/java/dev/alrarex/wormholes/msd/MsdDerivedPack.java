package dev.alrarex.wormholes.msd;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.IoSupplier;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The {@link MsdTransforms} transform applied to Mega Showdown's own files, as an added resource pack. */
public final class MsdDerivedPack implements PackResources {
    /** The mod's log. */
    private static final Logger LOGGER = LoggerFactory.getLogger("hyperspace_wormholes");
    /** Pieces already warned about, so each is logged once. */
    private static final Set<String> LOGGED = ConcurrentHashMap.newKeySet();

    /** The pack's id, title and source. */
    private final PackLocationInfo info = new PackLocationInfo("hyperspace_wormholes_msd",
            Component.literal("H&W Mega Showdown builds"), PackSource.BUILT_IN, Optional.empty());
    /** The packs below, searched from the top for source files. */
    private final List<PackResources> below;
    /** The assets and data offered above, built the first time each pack type is asked for. */
    private final Map<PackType, Map<String, IoSupplier<InputStream>>> files = new EnumMap<>(PackType.class);

    /** @param below the packs it stacks over */
    private MsdDerivedPack(List<PackResources> below) {
        this.below = below;
    }

    /** Adds the pack on top, unless the list is empty or already has one. */
    public static List<PackResources> above(List<PackResources> packs) {
        // An empty list is returned as it is. A list that already holds this pack is also returned
        // as it is, so repeated calls never stack a second copy.
        if (packs.isEmpty() || packs.stream().anyMatch(MsdDerivedPack.class::isInstance)) {
            return packs;
        }
        var all = new ArrayList<>(packs);
        // The copy holds only the packs below, so reading sources never comes back into this pack.
        // Added last, it sits on top.
        all.add(new MsdDerivedPack(List.copyOf(packs)));
        return all;
    }

    /** One pack type's files, built once on first use. */
    private synchronized Map<String, IoSupplier<InputStream>> files(PackType type) {
        // Synchronized because EnumMap isn't thread-safe; each type is built once even under
        // concurrent first calls.
        return files.computeIfAbsent(type, this::load);
    }

    /** Builds one pack type's contents. Failures are logged and leave whatever was built so far. */
    private Map<String, IoSupplier<InputStream>> load(PackType type) {
        var built = new HashMap<String, IoSupplier<InputStream>>();
        try {
            for (var piece : MsdTransforms.pieces()) {
                // The first output's path decides the piece's pack type, for example "assets/" or
                // "data/". A piece with no outputs throws here, and the catch then drops every
                // later piece.
                if (!piece.outputs().get(0).path().startsWith(type.getDirectory() + '/')) {
                    continue; // the other pack type's piece
                }
                load(type, piece, built);
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Couldn't read H&W's Mega Showdown patches", e);
        }
        return built;
    }

    /** Adds one piece's outputs, or only its skip file when any source is missing or changed. */
    private void load(PackType type, MsdTransforms.Piece piece, Map<String, IoSupplier<InputStream>> built) {
        var sources = new HashMap<String, byte[]>();
        for (var output : piece.outputs()) {
            // Outputs that share a source read it only once. A missing source is never cached,
            // because the piece returns first.
            byte[] source = sources.containsKey(output.source())
                    ? sources.get(output.source()) : read(type, output.source());
            // A null or mismatched source skips the whole piece. No output is added until every
            // source checks out.
            if (!MsdTransforms.intact(source, output.sha256())) {
                // Logged once per piece name for the life of the process, across reloads.
                if (LOGGED.add(piece.name())) {
                    LOGGER.warn("{} {}, so H&W is skipping {}", output.source(), source == null
                            ? "is missing" : "has changed", piece.name());
                }
                if (piece.skipFile() != null) {
                    built.put(piece.skipFile(), bytes(MsdTransforms.skipBytes(piece)));
                }
                return;
            }
            sources.put(output.source(), source);
        }
        for (var output : piece.outputs()) {
            built.put(output.path(), lazily(piece, output, sources.get(output.source())));
        }
    }

    /** The bytes of {@code path} in the topmost pack that has it. */
    @Nullable
    private byte[] read(PackType type, String path) {
        // A path such as "assets/ns/a/b.json" gives namespace "ns" and path "a/b.json". A path
        // with fewer than three parts throws.
        String[] parts = path.split("/", 3);
        var id = ResourceLocation.fromNamespaceAndPath(parts[1], parts[2]);
        // Searched from the end, since later packs override earlier ones.
        for (int i = below.size() - 1; i >= 0; i--) {
            var found = below.get(i).getResource(type, id);
            if (found == null) {
                continue;
            }
            try (InputStream in = found.get()) {
                return in.readAllBytes();
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    /** @param bytes the file's content */
    private static IoSupplier<InputStream> bytes(byte[] bytes) {
        return () -> new ByteArrayInputStream(bytes);
    }

    /** Builds the output once, when the game first opens the file. */
    private static IoSupplier<InputStream> lazily(MsdTransforms.Piece piece,
            MsdTransforms.Output output, byte[] source) {
        // A build that throws is not memoized, so the next open tries again.
        Supplier<byte[]> built = Suppliers.memoize(() -> {
            try {
                return MsdTransforms.build(piece, output, source);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        // Runtime failures are turned into IOException with the output path, the checked type
        // IoSupplier declares.
        return () -> {
            try {
                return new ByteArrayInputStream(built.get());
            } catch (RuntimeException e) {
                throw new IOException("Couldn't build " + output.path(), e);
            }
        };
    }

    //region Resource queries

    @Override
    @Nullable
    public IoSupplier<InputStream> getRootResource(String... path) {
        // No root files are offered.
        return null;
    }

    @Override
    @Nullable
    public IoSupplier<InputStream> getResource(PackType type, ResourceLocation id) {
        // Keys take the same "type/namespace/path" form as the outputs' paths.
        return files(type).get(type.getDirectory() + '/' + id.getNamespace() + '/' + id.getPath());
    }

    @Override
    public void listResources(PackType type, String namespace, String path,
            PackResources.ResourceOutput output) {
        String prefix = type.getDirectory() + '/' + namespace + '/';
        files(type).forEach((file, supplier) -> {
            // The trailing slash keeps "models" from matching "models_extra".
            if (file.startsWith(prefix + path + '/')) {
                output.accept(ResourceLocation.fromNamespaceAndPath(namespace, file.substring(prefix.length())), supplier);
            }
        });
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        var namespaces = new HashSet<String>();
        for (String file : files(type).keySet()) {
            // Index 1 of "type/namespace/rest" is the namespace.
            namespaces.add(file.split("/", 3)[1]);
        }
        return namespaces;
    }

    @Override
    @Nullable
    public <T> T getMetadataSection(MetadataSectionSerializer<T> serializer) {
        // The pack has no metadata sections.
        return null;
    }

    //endregion

    //region Plumbing

    @Override
    public PackLocationInfo location() {
        return info;
    }

    /**
     * Nothing is held open, and the packs below are not closed here.
     */
    @Override
    public void close() {
    }

    //endregion
}
