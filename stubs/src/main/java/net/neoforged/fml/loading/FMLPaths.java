/** Stand-in for FML's FMLPaths: the game folder ("run" under the working directory) and its config folder. */
package net.neoforged.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR("."), CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) { this.relative = relative; }

    /** The folder, created if missing. */
    public Path get() {
        // Creates the folder on every call; FML's get only returns the path fixed at startup.
        Path path = Path.of("run").resolve(relative).toAbsolutePath().normalize();
        try {
            return Files.createDirectories(path);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
