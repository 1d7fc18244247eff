package config;

import java.io.File;

/**
 * One config file that the privileged service replaces: the live file, and beside it the temp file
 * the replacement is written to, the backup of the original and the marker that records that no
 * original existed.
 */
public final class ConfigFileEntry {
    public final File source;
    public final File temp;
    public final File backup;
    public final File installedMarker;
    public final byte[] replacementBytes;

    public ConfigFileEntry(File source, byte[] replacementBytes) {
        this.source = source;
        this.temp = new File(source.getPath() + ".szksdk-staging");
        this.backup = new File(source.getPath() + ".szksdk-original");
        this.installedMarker = new File(source.getPath() + ".szksdk-installed");
        this.replacementBytes = replacementBytes;
    }
}
