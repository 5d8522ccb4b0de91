/** Stand-in for Jade's IWailaPlugin: a plugin that registers tooltip providers. */
package snownee.jade.api;

public interface IWailaPlugin {
    default void registerClient(IWailaClientRegistration registration) {}
}
