package com.zalvazo.toolbox;

/**
 * A user name and password for the server. An empty user name means no credentials are sent.
 */
public class Credentials {
    private String username;
    private String password;

    public Credentials (String username, String password) {
        // Kept non-null: the connectors measure and send both strings.
        this.username = (username == null) ? "" : username;
        this.password = (password == null) ? "" : password;
    }

    public String getUsername () {
        return username;
    }

    public String getPassword () {
        return password;
    }

    /** True when a user name is given, so that the credentials are sent. */
    public boolean isUsernameValid () {
        return username.length() > 0;
    }

    public boolean equals (Object o) {
        if (this == o) return true;
        // The check uses getClass rather than instanceof, so a subclass instance never equals a
        // Credentials.
        if (o == null || getClass() != o.getClass()) return false;
        Credentials c = (Credentials) o;
        // The constructor never leaves a field null, so equals and hashCode need no null checks.
        return username.equals(c.username) && password.equals(c.password);
    }

    public int hashCode () {
        // Built from the same two strings that equals compares.
        return 31 * username.hashCode() + password.hashCode();
    }
}
