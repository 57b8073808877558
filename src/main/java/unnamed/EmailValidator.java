package unnamed;

import java.util.regex.Pattern;

public class EmailValidator {

    private static final Pattern PATTERN = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}$");

    /**
     * An address with a local part, an "@" and a domain with a dot, e.g. reader@example.com.
     */
    public boolean isValid(String email) {
        return email != null && PATTERN.matcher(email).matches();
    }
}
