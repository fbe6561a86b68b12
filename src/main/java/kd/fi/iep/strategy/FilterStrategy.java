package kd.fi.iep.strategy;

import java.util.Collection;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.SubEntryType;

/**
 * Which fields of an entity a field picker offers.
 */
public class FilterStrategy {
    private final Collection<String> excludes;
    private final boolean includeEntry;

    /**
     * @param excludes     field names, or property kinds by class simple name (e.g. "PKFieldProp"),
     *                     to leave out; null for none
     * @param includeEntry true: entry and sub-entry fields are offered too; false: only the main
     *                     entity's own fields
     */
    public FilterStrategy(Collection<String> excludes, boolean includeEntry) {
        this.excludes = excludes;
        this.includeEntry = includeEntry;
    }

    public boolean accept(IDataEntityProperty p) {
        if (p == null || excludes != null && (excludes.contains(p.getName()) || excludes.contains(p.getClass().getSimpleName()))) {
            return false;
        }
        return includeEntry || !(p.getParent() instanceof EntryType || p.getParent() instanceof SubEntryType);
    }
}
