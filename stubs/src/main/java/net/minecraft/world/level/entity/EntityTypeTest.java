/** Stand-in for Minecraft's EntityTypeTest: casts an entity when it is of a kind. */
package net.minecraft.world.level.entity;

public interface EntityTypeTest<B, T extends B> {
    T tryCast(B entity);
    Class<? extends B> getBaseClass();

    static <B, T extends B> EntityTypeTest<B, T> forClass(Class<T> clazz) {
        return new EntityTypeTest<>() {
            @Override public T tryCast(B entity) { return clazz.isInstance(entity) ? clazz.cast(entity) : null; }
            @Override public Class<? extends B> getBaseClass() { return clazz; }
        };
    }
}
