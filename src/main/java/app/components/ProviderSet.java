package app.components;

import java.util.HashSet;
import java.util.Set;

/**
 * Providers parked in pending until values exists; after that, what they provide goes into
 * values. Both change under this object's lock.
 */
public final class ProviderSet {
    public Set values;
    public final Set pending = new HashSet();
}
