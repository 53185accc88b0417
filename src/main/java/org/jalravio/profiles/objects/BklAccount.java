package org.jalravio.profiles.objects;

/**
 * A stored login: what the accounts list shows and what api_login sends.
 */
public class BklAccount {
    public String id;
    public String nick;
    public String password;
    public String avatar;
    public int notif_id;
}
