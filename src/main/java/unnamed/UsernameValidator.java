package unnamed;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UsernameValidator {

    private Pattern pattern;
    private Matcher matcher;

    /**
     * Allows up to 50 ASCII letters, digits or underscores. Because of {0,50}, an empty name also
     * matches.
     */
    private static final String PATTERN_TEXT = "^[a-zA-Z0-9_]{0,50}$";

    public UsernameValidator(){
        pattern = Pattern.compile(PATTERN_TEXT);
    }

    /**
     * Validate name with regular expression
     * @param name name for validation
     * @return true valid name, false invalid name
     */
    public boolean isValid(String name){
        // matches() requires the whole name to fit the pattern. A null name throws
        // NullPointerException.
        matcher = pattern.matcher(name);
        return matcher.matches();

    }
}
