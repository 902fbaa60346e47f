/*
 * Read-only after parsing: the fields have getters but no setters, so Gson sets them by
 * reflection.
 */
package com.brivario.localnotification;

/**
 * A local notification as the native side describes it in JSON; Gson fills the fields by name.
 */
public class AndroidLocalNotificationData {
    private String id;
    private String type;
    private String subtype;
    private String title;
    private String message;
    /**
     * Seconds from scheduling to the alarm; 60 in the tests gives a trigger time of now + 60000
     * ms. If the key is absent from the JSON, the value stays 0.
     */
    private int delaySeconds;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getSubtype() {
        return subtype;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public int getDelaySeconds() {
        return delaySeconds;
    }
}
