/*
 * A named group of form fields, held in list order.
 */
package org.jalravio.profiles.objects;

import java.util.ArrayList;

public class BklSection {
    public String name;
    public ArrayList<BklField> fields;
}
