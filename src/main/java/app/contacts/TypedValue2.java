package app.contacts;

/**
 * Plain holder pairing a count with a label; both unset.
 */
public final class TypedValue2 {

    public int count;
    public String label;

}
