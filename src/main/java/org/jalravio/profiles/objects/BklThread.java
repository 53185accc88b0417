package org.jalravio.profiles.objects;

/**
 * A conversation, shown as the user on the other side.
 */
public class BklThread {
    public BklUser user;
    /**
     * The messages from that user not read yet.
     */
    public int unreads;
}
