/* Stand-in for the host platform's API. */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class Tips {
    private String type;
    private LocaleString title;
    private LocaleString content;
    private boolean showIcon;
    private String triggerType;

    public Tips() {
    }

    public Tips(String type, LocaleString title, LocaleString content, boolean showIcon, String triggerType) {
        this.type = type;
        this.title = title;
        this.content = content;
        this.showIcon = showIcon;
        this.triggerType = triggerType;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public LocaleString getContent() {
        return content;
    }

    public void setContent(LocaleString content) {
        this.content = content;
    }

    public void setShowIcon(boolean showIcon) {
        this.showIcon = showIcon;
    }

    public String getTriggerType() {
        return triggerType;
    }

    public void setTriggerType(String triggerType) {
        this.triggerType = triggerType;
    }
}
