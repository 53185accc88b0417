/*
 * Plain holder pairing a field name with its JSON-encoded value.
 */
package com.cyrotec.tools.forms2;

public class Form2Data {

    public String name;
    public String value;

    public Form2Data(String _name, String _value) { 
        name = _name;
        value = _value;
    }
}
