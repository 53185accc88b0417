package org.jalravio.profiles.objects;

/**
 * Sent by register (nick, password1, password2, email, birth_date, pin, location_*, conduse) and by
 * activate (nick, code).
 */
public class BklRegister {
    public String nick;
    public String code;
    public String password1;
    public String password2;
    public String email;
    public String birth_date;
    public String pin;
    public Double[] location_coord;
    public Integer location_geo;
    public Integer conduse;
}
