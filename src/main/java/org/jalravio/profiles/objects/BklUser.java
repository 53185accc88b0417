package org.jalravio.profiles.objects;

/**
 * smiley_to is the logged user's relation to this one: 4 favourite, 3 neutral, 2 untracked, 0 blocked.
 */
public class BklUser {
    public String id;
    public String nick;
    public String email;
    public BklIcon thumb;
    public int smiley_to;
}
