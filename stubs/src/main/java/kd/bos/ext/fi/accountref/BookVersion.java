// Stand-in for the platform extension's field names of gl_book_version.
package kd.bos.ext.fi.accountref;

public class BookVersion {

    /** The property holding the raw id of reference field f: f + "_id". */
    public static String id_(String field) {
        return field + "_id";
    }
}
