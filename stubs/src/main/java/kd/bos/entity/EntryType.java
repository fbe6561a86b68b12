/* Stand-in for the host platform's API. */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

public class EntryType extends EntityType {
    private final List<SubEntryType> subEntries = new ArrayList<>();

    public List<SubEntryType> getSubEntries() {
        return subEntries;
    }
}
