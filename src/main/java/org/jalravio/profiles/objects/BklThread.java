package org.jalravio.profiles.objects;

/**
 * A conversation, shown as the user on the other side.
 */
public class BklThread {
    public BklUser user;
}
