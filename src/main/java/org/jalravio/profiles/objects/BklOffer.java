/*
 * Plain record of one offer: id, image, title and details text.
 */
package org.jalravio.profiles.objects;

public class BklOffer {
    public String _id;
    public String image;
    public String title;
    public String details;
}
