package org.jalravio.profiles.objects;

/**
 * An offer as held by one user. used is 0 until redeemed, then the unix time of redemption.
 */
public class BklOfferUser {
    public String offer_id;
    public BklOffer offer;
    public BklUser user;
    public long used;
}
