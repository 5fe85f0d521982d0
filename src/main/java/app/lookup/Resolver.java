/*
 * Contract that turns a set of entries, system OID, version and part into a Resolution.
 */
package app.lookup;

import java.util.Set;

public interface Resolver {
    Resolution resolve(Set<Resolution> entries, String systemOid, String version, int nomPart);
}
