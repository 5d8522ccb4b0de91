/** Stand-in for NeoForge's FluidType: a kind of fluid (water, lava) beyond the vanilla Fluid. */
package net.neoforged.neoforge.fluids;

/**
 * Empty here, with only the default constructor; NeoForge's FluidType is built from Properties and
 * describes how the fluid behaves.
 */
public class FluidType {
}
