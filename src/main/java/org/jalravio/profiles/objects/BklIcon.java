package org.jalravio.profiles.objects;

/**
 * One picture in two sizes (low and high definition URLs) and its caption phrase.
 */
public class BklIcon {
    public String ldef;
    public String hdef;
    public String info;
}
