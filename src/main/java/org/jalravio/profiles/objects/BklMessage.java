package org.jalravio.profiles.objects;

import java.util.ArrayList;

/**
 * id is numeric, so messages sort in the order they were stored. sent is unix time.
 */
public class BklMessage {
    public Long id;
    public String from;
    public long sent;
    public String html;
    public ArrayList<BklIcon> images;
}
