package org.jalravio.profiles.objects;

/**
 * Travels in JSON as the constant name. HEADER is made by the app only (BklField.newHeader).
 */
public enum BklFieldType {
    HEADER,
    TEXT,
    TEXT_EMAIL_USER,
    TEXT_LONG,
    INTEGER,
    AGE_RANGE,
    SELECT_SINGLE_INT,
    SELECT_SINGLE_STR,
    SELECT_MULTIPLE_INT,
    SELECT_MULTIPLE_STR,
    DATE_MYSQL,
    LOCATION
}
