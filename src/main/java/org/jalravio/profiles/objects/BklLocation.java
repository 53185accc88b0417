package org.jalravio.profiles.objects;

/**
 * The value of a LOCATION field. distance is in metres, null when unknown.
 */
public class BklLocation {
    public String name;
    public Double distance;
    public Integer status;
}
