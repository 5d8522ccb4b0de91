/** Stand-in for NeoForge's IModFileInfo: the file info of one loaded mod. */
package net.neoforged.neoforgespi.language;

import net.neoforged.neoforgespi.locating.IModFile;

public interface IModFileInfo {
    IModFile getFile();
}
