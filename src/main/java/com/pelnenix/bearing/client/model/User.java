/*
 * One lazily created User holding an admin flag and a display email, both unset until a setter
 * runs.
 */
package com.pelnenix.bearing.client.model;

/**
 * A plain holder of the signed-in user. Signing in itself is not part of this project.
 */
public class User
{
    private static User instance;

    private boolean adminAtAppLevel;
    private String displayEmail;

    /**
     * Builds the instance on first call and returns that same object afterwards; nothing resets
     * it, so set values persist.
     */
    public static User getInstance() {
        if (instance == null) {
            instance = new User();
        }
        return instance;
    }

    public boolean isAdminAtAppLevel() {
        return adminAtAppLevel;
    }

    public void setAdminAtAppLevel(boolean adminAtAppLevel) {
        this.adminAtAppLevel = adminAtAppLevel;
    }

    public String getDisplayEmail() {
        return displayEmail;
    }

    public void setDisplayEmail(String displayEmail) {
        this.displayEmail = displayEmail;
    }
}
