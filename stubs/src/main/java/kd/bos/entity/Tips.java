/* Stand-in for the host platform's API. */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/** A control's tip; the stand-in keeps the content and trigger type it shows, not its look. */
public class Tips {
    private LocaleString content;
    private String triggerType;

    public Tips() {
    }

    public Tips(String type, LocaleString title, LocaleString content, boolean showIcon, String triggerType) {
        this.content = content;
        this.triggerType = triggerType;
    }

    public void setType(String type) {
    }

    public LocaleString getContent() {
        return content;
    }

    public void setContent(LocaleString content) {
        this.content = content;
    }

    public void setShowIcon(boolean showIcon) {
    }

    public String getTriggerType() {
        return triggerType;
    }

    public void setTriggerType(String triggerType) {
        this.triggerType = triggerType;
    }
}
