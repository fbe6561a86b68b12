/* Stand-in for the host platform's API. */
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;

/** The design-time description of a field; the stand-in reads only whether it must be input. */
public class Field {
    private boolean mustInput;

    public void setKey(String key) {
    }

    public void setName(LocaleString name) {
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
