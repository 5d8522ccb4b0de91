/** Stand-in for NeoForge's IModFile: a mod's jar, which finds resources in it. */
package net.neoforged.neoforgespi.locating;

import java.nio.file.Path;

public interface IModFile {
    Path findResource(String... path);
}
