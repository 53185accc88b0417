/*
 * Plain record of one advert: its id, publisher, redirect link, image, two title lines and
 * publication date.
 */
package org.jalravio.profiles.objects;

public class BklAdvert {
    public String id;
    public String publisher;
    public String redirect;
    public String image;
    public String title;
    public String subtitle;
    /**
     * MySQL date text ("yyyy-MM-dd HH:mm:ss").
     */
    public String pubdate;
}
