/*
 * validate checks the form of an address with one compiled pattern; isDuplicatedMail scans the
 * addresses already taken.
 */
package report.it_tester.com.utils;

import java.util.List;
import java.util.regex.Pattern;

/**
 * Checks the form of an operator's e-mail address and whether another operator already uses it.
 */
public class EmailValidator {

    /**
     * Domain labels are letters, digits or hyphens joined by dots, and the last label needs at
     * least two letters, so a domain with no dot fails.
     */
    private static final Pattern EMAIL_PATTERN = Pattern.compile(
            "^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    public boolean validate(String email) {
        // matches() requires the whole string to fit the pattern, and a null address throws.
        return EMAIL_PATTERN.matcher(email).matches();
    }

    /**
     * Addresses are compared ignoring case.
     */
    public boolean isDuplicatedMail(List<String> mails, String email) {
        // A linear scan; an empty list gives false.
        for (String mail : mails) {
            if (mail.equalsIgnoreCase(email)) {
                return true;
            }
        }
        return false;
    }
}
