/*
 * Contract for every field: flush widget input, then report name and JSON value.
 */
package com.cyrotec.tools.forms2;

public interface Form2Field {
    public abstract void commitView();
    public abstract String getJsonValue();
    public abstract String getName();
}
