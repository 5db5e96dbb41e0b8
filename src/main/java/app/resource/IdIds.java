/*
 * Holds three ids, tag_id, tag_data and title_text_view, as static ints.
 */
package app.resource;

/**
 * resource id collection
 */
public abstract class IdIds {

    public static int tag_id = 2131296258;
    public static int tag_data = 2131296298;
    public static int title_text_view = 2131296310;
}
