package obvatia.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Utils {

    private Utils() {
    }

    /**
     * The exception itself followed by each of its causes, down to the root cause.
     */
    public static List<Throwable> retrieveExceptionsList(Throwable throwable) {
        List<Throwable> exceptions = new ArrayList<>();
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            exceptions.add(current);
        }
        return exceptions;
    }

    /**
     * The addresses of one field, separated by ';' or ','. Null or blank gives an empty array.
     */
    public static String[] splitEmailAddresses(String emailAddresses) {
        if (emailAddresses == null) {
            return new String[0];
        }
        return Arrays.stream(emailAddresses.split("[;,]"))
                .map(String::trim)
                .filter(address -> !address.isEmpty())
                .toArray(String[]::new);
    }
}
