package org.jalravio.profiles.objects;

/**
 * The "login" object of every reply. session is null when nobody is logged in.
 */
public class BklLogin {
    public String session;
    public int authlevel;
    public BklUser user;
}
