/* Stand-in for the host platform's API. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

/** A container of control descriptions, in their order. */
public class Container extends Control {
    private final List<Map<String, Object>> items = new ArrayList<>();

    public List<Map<String, Object>> getItems() {
        return items;
    }

    public void insertControls(int index, List<Map<String, Object>> controls) {
        items.addAll(Math.min(index, items.size()), controls);
    }
}
