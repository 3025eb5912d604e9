/*
 * Status codes 0 through 4 as int constants in a class that cannot be instantiated.
 */
package obvatia.constants;

public final class Status {
    private Status() {

    }

    public static final int NEW = 0;
    public static final int SENT = 1;
    public static final int PROCESSED = 2;
    public static final int CANCELLED = 3;
    public static final int ERORR = 4;


}
