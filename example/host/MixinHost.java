/*
 * Starts the Mixin library inside the already running JVM and then rewrites each class as it
 * loads. start attaches an agent through ByteBuddy to get an Instrumentation, bootstraps Mixin
 * with the configs found in the mod's toml, brings MixinExtras up, steps the environment into its
 * default phase and only then adds a class file hook. The same class is Mixin's service: offer
 * keeps the transformer the hook calls, class and bytecode lookups read from the host's own
 * loader, and the LOADED set the hook fills answers isClassLoaded. Failures the hook catches
 * collect in FAILURES, which applyAll, failures and check read.
 */
package host;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.bytebuddy.agent.ByteBuddyAgent;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.IMixinPlatformAgent;
import org.spongepowered.asm.launch.platform.IMixinPlatformServiceAgent;
import org.spongepowered.asm.launch.platform.MixinPlatformManager;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;
import org.spongepowered.asm.util.IConsumer;

/**
 * The loader's part in mixins, done as NeoForge's would: before any game or mod class loads, starts the
 * Mixin library with the configs that {@code neoforge.mods.toml} names, on the client side, and applies
 * them to each class as it loads. The configs are required, so a mixin that fails to apply stops the
 * start with its error ({@link #check}).
 */
public final class MixinHost extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider, IClassTracker {
    /**
     * The loader whose classes the hook rewrites and whose resources every lookup here reads;
     * classes defined by any other loader pass the hook untouched.
     */
    private static final ClassLoader LOADER = MixinHost.class.getClassLoader();
    /** Classes as they finished loading, after their transform. */
    private static final Set<String> LOADED = ConcurrentHashMap.newKeySet();
    /** Each class that a mixin failed on, with the error. */
    private static final List<String> FAILURES = new ArrayList<>();
    /**
     * Set by offer when Mixin hands over its transformer factory, and read by the hook on every
     * class load, so offer has to have run before the first game class loads.
     */
    private static IMixinTransformer transformer;
    /**
     * Guarded by start's lock, so two threads calling start at once still install a single hook.
     */
    private static boolean started;

    /** Starts Mixin once; later calls do nothing. */
    public static synchronized void start() {
        if (started) return;
        started = true;
        // install attaches an agent to the current JVM and returns its Instrumentation, which is
        // how this code reaches class loading after the JVM has already started.
        var instrumentation = ByteBuddyAgent.install();
        MixinBootstrap.init();
        // Every config named in the toml is added, in file order, before the phase change below,
        // so all of them are known when the environment reaches the default phase.
        for (String config : configs()) Mixins.addConfiguration(config);
        MixinExtrasBootstrap.init();
        try {
            // gotoPhase is not public, so it is fetched as a declared method and opened with
            // setAccessible; it is static, hence the null receiver. INIT comes before DEFAULT so
            // the phases are walked in order. A failed lookup or call ends start before the hook
            // is added.
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                // Only classes defined by LOADER are handled. A null name and a non-null redefined
                // class, which means an already loaded class being redefined or retransformed, are
                // left alone; returning null tells the JVM to keep the bytes it has.
                if (loader != LOADER || name == null || redefined != null) return null;
                // The JVM passes internal names with slashes while Mixin wants dotted ones:
                // host/Singleplayer becomes host.Singleplayer.
                String className = name.replace('/', '.');
                try {
                    // The same name goes in as both the name and the transformed name, since
                    // nothing here remaps class names.
                    byte[] out = transformer.transformClassBytes(className, className, bytes);
                    // Mixin hands back the very array it was given when no mixin touched the
                    // class; mapping that to null tells the JVM nothing changed.
                    return out == bytes ? null : out;
                } catch (Throwable e) {
                    StringBuilder failure = new StringBuilder(className);
                    // The entry is the class name followed by each cause in the chain on its own
                    // indented line, outermost first; a wrapped error gives three lines: the name,
                    // the wrapper and the root cause.
                    for (Throwable cause = e; cause != null; cause = cause.getCause()) failure.append("\n  ").append(cause);
                    // Classes can load on several threads and FAILURES is a plain ArrayList, so
                    // every add and every read holds its lock.
                    synchronized (FAILURES) {
                        FAILURES.add(failure.toString());
                    }
                    // The class then loads as it is on disk, and check reports the failure before
                    // the next ticks.
                    return null;
                } finally {
                    // Recorded whether the class was changed, unchanged or failed, so
                    // isClassLoaded is true for every class from LOADER that went through the
                    // hook.
                    LOADED.add(className);
                }
            }
        });
    }

    /** Loads every class that a listed mixin targets, so each mixin applies now, and returns the failures. */
    public static List<String> applyAll() {
        // Failures from the classes the audit loads are already in FAILURES when the copy below is
        // taken, because the hook runs inside each of those loads.
        MixinEnvironment.getCurrentEnvironment().audit();
        return failures();
    }

    public static List<String> failures() {
        synchronized (FAILURES) {
            // An immutable snapshot, so callers can read it while other threads keep adding.
            return List.copyOf(FAILURES);
        }
    }

    /** As the loader does with a required config: a mixin that failed to apply stops the start. */
    public static void check() {
        List<String> failed = failures();
        // With no failures this returns quietly; otherwise a single exception lists every failure
        // as the hook wrote it, one after another.
        if (!failed.isEmpty()) throw new IllegalStateException("Mixins failed to apply:\n" + String.join("\n", failed));
    }

    /** The configs listed under [[mixins]] in the mod's neoforge.mods.toml. */
    private static List<String> configs() {
        List<String> configs = new ArrayList<>();
        try (InputStream in = LOADER.getResourceAsStream("META-INF/neoforge.mods.toml")) {
            // Matches a [[mixins]] header followed, after any whitespace, by a config key with a
            // double-quoted value, and captures the value without its quotes: a header then config
            // = "a.mixins.json" on the next line adds a.mixins.json. A header whose first key is
            // not config is skipped; duplicates are kept.
            Matcher m = Pattern.compile("\\[\\[mixins]]\\s*config\\s*=\\s*\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            while (m.find()) configs.add(m.group(1));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return configs;
    }

    /** Starts the mod's game when run as the example: Mixin first, then the singleplayer host. */
    public static void main(String[] args) throws IOException {
        start();
        // Singleplayer is first used after start returns, so its class and the game classes it
        // pulls in load with the hook already in place.
        Singleplayer.main(args);
    }

    // The service: classes and their bytes come from the class path.

    @Override
    public String getName() {
        return "Hyperspace Wormholes host";
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void offer(IMixinInternal internal) {
        // Mixin offers its internals here; only the transformer factory is kept, to build the
        // transformer the hook calls, and every internal still reaches the base class.
        if (internal instanceof IMixinTransformerFactory factory) transformer = factory.createTransformer();
        super.offer(internal);
    }

    @Override
    public MixinEnvironment.CompatibilityLevel getMaxCompatibilityLevel() {
        return MixinEnvironment.CompatibilityLevel.JAVA_22;
    }

    @Override
    public IClassProvider getClassProvider() {
        // This one object serves as class provider, bytecode provider and class tracker.
        return this;
    }

    @Override
    public IClassBytecodeProvider getBytecodeProvider() {
        return this;
    }

    @Override
    public ITransformerProvider getTransformerProvider() {
        return null;
    }

    @Override
    public IClassTracker getClassTracker() {
        return this;
    }

    @Override
    public IMixinAuditTrail getAuditTrail() {
        return null;
    }

    @Override
    public Collection<String> getPlatformAgents() {
        // Mixin is given the Side agent by its class name; Side is public and has the implicit
        // no-argument constructor.
        return List.of(Side.class.getName());
    }

    @Override
    public IContainerHandle getPrimaryContainer() {
        return new ContainerHandleVirtual(getName());
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        return LOADER.getResourceAsStream(name);
    }

    @Override
    public URL[] getClassPath() {
        // No URLs are listed; class bytes come from LOADER's resources instead, through
        // getClassNode.
        return new URL[0];
    }

    @Override
    public Class<?> findClass(String name) throws ClassNotFoundException {
        // Loads without running static initialisers; the load itself passes through the hook,
        // which is where the mixins apply.
        return Class.forName(name, false, LOADER);
    }

    @Override
    public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
        // Loading applies the mixins; the class initialises when the game first uses it.
        return Class.forName(name, false, LOADER);
    }

    @Override
    public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
        // Unlike findClass, agent classes honour the initialize flag.
        return Class.forName(name, initialize, LOADER);
    }

    @Override
    public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
        return getClassNode(name, true, 0);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
        return getClassNode(name, runTransformers, 0);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException, IOException {
        // Reads the class file as stored, dots turned into slashes plus .class, so a.b.C is read
        // from a/b/C.class; runTransformers does not change what is read.
        try (InputStream in = LOADER.getResourceAsStream(name.replace('.', '/') + ".class")) {
            // A missing resource gives a null stream, which try-with-resources accepts, and it
            // becomes a ClassNotFoundException naming the class.
            if (in == null) throw new ClassNotFoundException(name);
            ClassNode node = new ClassNode();
            // The caller's reader flags go straight to accept, so callers can ask to skip code or
            // debug data.
            new ClassReader(in.readAllBytes()).accept(node, readerFlags);
            return node;
        }
    }

    @Override
    public void registerInvalidClass(String name) {
    }

    @Override
    public boolean isClassLoaded(String name) {
        // Names are compared in dotted form, the form the hook stores.
        return LOADED.contains(name);
    }

    @Override
    public String getClassRestrictions(String name) {
        return "";
    }

    /** The platform's agent: it tells Mixin the side, the client, as the example runs {@code Dist.CLIENT}. */
    public static final class Side implements IMixinPlatformServiceAgent {
        @Override
        public AcceptResult accept(MixinPlatformManager manager, IContainerHandle handle) {
            // Every container is rejected, so this agent contributes only the side name.
            return AcceptResult.REJECTED;
        }

        @Override
        public String getPhaseProvider() {
            return null;
        }

        @Override
        public void prepare() {
        }

        @Override
        public void initPrimaryContainer() {
        }

        @Override
        public void inject() {
        }

        @Override
        public void init() {
        }

        @Override
        public String getSideName() {
            return "CLIENT";
        }

        @Override
        public Collection<IContainerHandle> getMixinContainers() {
            return null;
        }

        @Override
        public void wire(MixinEnvironment.Phase phase, IConsumer<MixinEnvironment.Phase> phaseConsumer) {
        }

        @Override
        public void unwire() {
        }
    }

    /** Mixin's global properties, kept in memory (the jar's own services need LaunchWrapper or ModLauncher). */
    public static final class Properties implements IGlobalPropertyService {
        /**
         * Static so one name resolves to the same key object for any Properties instance; Key is a
         * record, so keys with equal names are equal anyway.
         */
        private static final Map<String, Key> KEYS = new HashMap<>();
        private final Map<IPropertyKey, Object> values = new HashMap<>();

        private record Key(String name) implements IPropertyKey {}

        @Override
        public IPropertyKey resolveKey(String name) {
            synchronized (KEYS) {
                // A name asked for a second time gets the key made the first time.
                return KEYS.computeIfAbsent(name, Key::new);
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getProperty(IPropertyKey key) {
            return (T) values.get(key);
        }

        @Override
        public void setProperty(IPropertyKey key, Object value) {
            values.put(key, value);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> T getProperty(IPropertyKey key, T defaultValue) {
            // The default comes back only when the key is absent, not when it was set to null.
            return (T) values.getOrDefault(key, defaultValue);
        }

        @Override
        public String getPropertyString(IPropertyKey key, String defaultValue) {
            Object value = values.get(key);
            // Unlike getProperty with a default, a stored null also gives the default here; any
            // other value is returned through its toString.
            return value != null ? value.toString() : defaultValue;
        }
    }
}
