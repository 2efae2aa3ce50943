package net.minecraft.resources;

/** Stand-in for Minecraft's Identifier: a namespace and a path, written "namespace:path". */
public record Identifier(String namespace, String path) {
    public Identifier {
        if (!namespace.matches("[a-z0-9_.-]+") || !path.matches("[a-z0-9_./-]+"))
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in identifier: " + namespace + ":" + path);
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    /** Parses "namespace:path" ("minecraft" when no namespace is given); null when invalid. */
    public static Identifier tryParse(String id) {
        int colon = id.indexOf(':');
        try {
            return colon < 0 ? new Identifier("minecraft", id) : new Identifier(id.substring(0, colon), id.substring(colon + 1));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public String toString() { return namespace + ":" + path; }
}
