/*
 * JUnit launcher listener that, as the session opens and before any test class is loaded, turns on
 * Mixin's injection counting and then starts MixinHost.
 */
package host;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

/**
 * Starts Mixin before the tests are discovered, since loading a test class already loads game classes.
 * Injections are counted, so an injector that finds no point in its stand-in target fails too.
 */
public final class MixinSession implements LauncherSessionListener {
    @Override
    public void launcherSessionOpened(LauncherSession session) {
        System.setProperty("mixin.debug.countInjections", "true");
        MixinHost.start();
    }
}
