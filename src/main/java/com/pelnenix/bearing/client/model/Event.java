/*
 * One selected event oid, shared by the whole process in a static field.
 */
package com.pelnenix.bearing.client.model;

/**
 * The event that the user has selected; null until one is selected.
 */
public class Event
{
    private static String selectedEventOid;

    public static String getSelectedEventOid() {
        return selectedEventOid;
    }

    public static void setSelectedEventOid(String eventOid) {
        selectedEventOid = eventOid;
    }
}
