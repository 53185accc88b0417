package org.jalravio.profiles.objects;

/**
 * value holds the field's value as JSON text (a string, number, array or BklLocation object).
 */
public class BklField {
    public BklFieldType type;
    public String name;
    public String value;

    public static BklField newSave(String name, String value) {
        BklField field = new BklField();
        field.name = name;
        field.value = value;
        return field;
    }

    public static BklField newHeader(String name) {
        BklField field = new BklField();
        field.type = BklFieldType.HEADER;
        field.name = name;
        return field;
    }
}
