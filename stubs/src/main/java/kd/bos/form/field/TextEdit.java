/* Stand-in for the host platform's API. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.Tips;

public class TextEdit extends FieldEdit {
    private final List<Tips> tips = new ArrayList<>();

    public void addTips(Tips tip) {
        tips.add(tip);
    }

    public List<Tips> getTips() {
        return tips;
    }
}
