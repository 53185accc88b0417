/*
 * Plain record of a membership level and its expiry time.
 */
package org.jalravio.profiles.objects;

public class BklMembership {
    public int level;
    /**
     * Unix time.
     */
    public long expire;
}
