/*
 * Keeps a set of resolutions and hands it, with each query's system, version and part, to the
 * wrapped Resolver.
 */
package app.lookup;

import java.util.HashSet;
import java.util.Set;

public class CachedResolver {
    private Set<Resolution> entries;
    private Resolver resolver;

    public CachedResolver(Set<Resolution> entries, Resolver resolver) {
        this.entries = entries;
        this.resolver = resolver;
    }

    public Resolution resolve(String system, String version, int nomPart) {
        return this.resolver.resolve(this.entries, system, version, nomPart);
    }

    public void replaceEntries(Set<Resolution> entries) {
        // Stores a HashSet copy, so later changes to the caller's set don't show here, unlike the
        // constructor, which keeps the caller's set itself.
        this.entries = new HashSet<>(entries);
    }
}
