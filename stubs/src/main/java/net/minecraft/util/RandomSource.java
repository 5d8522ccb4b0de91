/** Stand-in for Minecraft's RandomSource: a seeded random. */
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource create() { return new Seeded(new Random().nextLong()); }
    static RandomSource create(long seed) { return new Seeded(seed); }

    void setSeed(long seed);
    int nextInt();
    int nextInt(int bound);
    long nextLong();
    boolean nextBoolean();
    float nextFloat();
    double nextDouble();
    double nextGaussian();
    RandomSource fork();

    default int nextInt(int origin, int bound) { return origin + nextInt(bound - origin); }
    default double triangle(double center, double spread) { return center + spread * (nextDouble() - nextDouble()); }
    default float triangle(float center, float spread) { return center + spread * (nextFloat() - nextFloat()); }

    final class Seeded implements RandomSource {
        private final Random random;
        Seeded(long seed) { random = new Random(seed); }
        public void setSeed(long seed) { random.setSeed(seed); }
        public int nextInt() { return random.nextInt(); }
        public int nextInt(int bound) { return random.nextInt(bound); }
        public long nextLong() { return random.nextLong(); }
        public boolean nextBoolean() { return random.nextBoolean(); }
        public float nextFloat() { return random.nextFloat(); }
        public double nextDouble() { return random.nextDouble(); }
        public double nextGaussian() { return random.nextGaussian(); }
        public RandomSource fork() { return new Seeded(random.nextLong()); }
    }
}
