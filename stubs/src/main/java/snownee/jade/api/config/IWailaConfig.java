/** Stand-in for Jade's IWailaConfig: the client's Jade settings, of which the general tooltip toggle is kept. */
package snownee.jade.api.config;

public interface IWailaConfig {
    static IWailaConfig get() { return Holder.CONFIG; }

    IConfigGeneral getGeneral();

    interface IConfigGeneral {
        boolean shouldDisplayTooltip();

        void setDisplayTooltip(boolean displayTooltip);
    }

    /** The one config, in memory; tooltips show until told otherwise. */
    final class Holder implements IWailaConfig, IConfigGeneral {
        private static final Holder CONFIG = new Holder();
        private boolean displayTooltip = true;

        @Override public IConfigGeneral getGeneral() { return this; }

        @Override public boolean shouldDisplayTooltip() { return displayTooltip; }

        @Override public void setDisplayTooltip(boolean displayTooltip) { this.displayTooltip = displayTooltip; }
    }
}
