/* Stand-in for the host platform's API. */
package kd.bos.form.cardentry;

import kd.bos.form.control.Control;

/** A card entry bound to the model entry of the same key; its focus row is the entry's current row. */
public class CardEntry extends Control {

    public EntryState getEntryState() {
        return new EntryState(getModel().getEntryCurrentRowIndex(getKey()));
    }

    public static class EntryState {
        private final int focusRow;

        public EntryState(int focusRow) {
            this.focusRow = focusRow;
        }

        public int getFocusRow() {
            return focusRow;
        }
    }
}
