/*
 * Kinds of bundled package, each carrying the human-readable label that toString returns.
 */
package ch.tachyon.sonics.gui.help;

enum PackageType {
    CORE("Core component"),
    JAVASOUND_SPI("Audio file decoder/encoder"),
    PLUGINS("Plugin collection");

    private final String name;

    PackageType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
