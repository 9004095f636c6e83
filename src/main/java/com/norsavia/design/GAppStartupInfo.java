/*
 * Plain settings read before an application's threads start: a startup type, NONE unless set, plus
 * a delay in seconds and a tag group and tag name.
 */
package com.norsavia.design;

/**
 * What an application waits for before its threads start
 */
public class GAppStartupInfo {

    public enum StartupType { NONE, TIME_DELAY, WAIT_FOR_TAG_GOOD_VALUE }

    private StartupType startupType = StartupType.NONE;
    /**
     * The delay starts at 0 and the tag fields at null. The setters accept any value, and nothing
     * here checks them against the chosen type.
     */
    private float timeDelaySeconds;
    private String tagGroup;
    private String tagName;

    public StartupType getStartupType() {
        return startupType;
    }

    public void setStartupType(StartupType startupType) {
        this.startupType = startupType;
    }

    public float getTimeDelaySeconds() {
        return timeDelaySeconds;
    }

    public void setTimeDelaySeconds(float timeDelaySeconds) {
        this.timeDelaySeconds = timeDelaySeconds;
    }

    public String getTagGroup() {
        return tagGroup;
    }

    public void setTagGroup(String tagGroup) {
        this.tagGroup = tagGroup;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }
}
