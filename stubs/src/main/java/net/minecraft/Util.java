/** Stand-in for Minecraft's Util: time, shuffling, memoizing and the IO pool. */
package net.minecraft;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import net.minecraft.util.RandomSource;

public final class Util {
    private static final ExecutorService IO_POOL = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "IO-Worker"); t.setDaemon(true); return t; });

    private Util() {}

    public static long getMillis() { return System.nanoTime() / 1_000_000L; }
    public static ExecutorService nonCriticalIoPool() { return IO_POOL; }

    public static <T> void shuffle(List<T> list, RandomSource random) {
        for (int i = list.size(); i > 1; i--) list.set(i - 1, list.set(random.nextInt(i), list.get(i - 1)));
    }

    public static <T, R> Function<T, R> memoize(Function<T, R> f) {
        Map<T, R> cache = new ConcurrentHashMap<>();
        return t -> cache.computeIfAbsent(t, f);
    }
}
