/*
 * The fields are public and mutable. contactId defaults to 0 and number to null.
 */
package app.contacts;

/**
 * Plain holder pairing a device contact's id with its number; both unset.
 */
public final class ContactNumber {

    public int contactId;
    public String number;

}
