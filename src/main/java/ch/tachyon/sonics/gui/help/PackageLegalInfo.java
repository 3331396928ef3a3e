/*
 * Holds the descriptive and legal details of one bundled jar. fromMetaInf fills the details from
 * manifest attributes, and toString turns them into a display label. The jar name, root package
 * and type are assigned elsewhere, because fromMetaInf never touches them.
 */
package ch.tachyon.sonics.gui.help;

import java.util.jar.Attributes;

class PackageLegalInfo {
    String jarName;
    String rootPackage;
    PackageType type;

    String name;
    String version;
    String copyright;
    String description;
    String author;
    String vendor;
    String license;
    String notice;

    /**
     * For each field, a custom key is tried first, then the matching OSGi "Bundle-" key. The name
     * also falls back to the standard Specification-Title and then to Implementation-Title. A
     * field is overwritten only when one of its keys is present, so a value set earlier survives a
     * manifest that lacks it. For example, a manifest with only Implementation-Title "Foo" sets
     * name to "Foo" and leaves the other fields unchanged.
     */
    void fromMetaInf(Attributes atts) {
        String value = atts.getValue("Title");
        if (value == null) {
            value = atts.getValue("Bundle-Name");
        }
        if (value == null) {
            value = atts.getValue(Attributes.Name.SPECIFICATION_TITLE);
        }
        if (value == null) {
            value = atts.getValue(Attributes.Name.IMPLEMENTATION_TITLE);
        }
        if (value != null) {
            name = value;
        }

        value = atts.getValue("Version");
        if (value == null) {
            value = atts.getValue("Bundle-Version");
        }
        if (value != null) {
            version = value;
        }

        value = atts.getValue("Copyright");
        if (value == null) {
            value = atts.getValue("Bundle-Copyright");
        }
        if (value != null) {
            copyright = value;
        }

        value = atts.getValue("Description");
        if (value == null) {
            value = atts.getValue("Bundle-Description");
        }
        if (value != null) {
            description = value;
        }

        // The author has a single source and no fallback key.
        value = atts.getValue("Built-By");
        if (value != null) {
            author = value;
        }

        value = atts.getValue("Vendor");
        if (value == null) {
            value = atts.getValue("Bundle-Vendor");
        }
        if (value != null) {
            vendor = value;
        }
    }

    @Override
    public String toString() {
        // The manifest name wins. Without it the label is the jar plus its root package, for
        // example "lib.jar (org.x)". Otherwise it is the jar name alone.
        if (name != null) {
            return name;
        }
        if (rootPackage != null) {
            return jarName + " (" + rootPackage + ")";
        }
        return jarName;
    }
}
