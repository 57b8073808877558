package unnamed;

import java.util.regex.Pattern;

/**
 * Titles and names: up to 255 characters, without "<" or ">". Null is invalid.
 */
public class TitleValidator {

    private static final Pattern PATTERN = Pattern.compile("^[^<>]{0,255}$");

    public boolean isValid(String title) {
        return title != null && PATTERN.matcher(title).matches();
    }

    public boolean validate(String title) {
        return isValid(title);
    }
}
