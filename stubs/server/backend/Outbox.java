// Stand-in backend for tests (not the real server): the mail the backend would send, printed to stdout and kept.
// Start: java -cp "target/test-classes:$(cat target/cp-test.txt)" backend.StubServer [port] (see StubServer).
package backend;

import java.util.ArrayList;
import java.util.List;

public class Outbox {

    /** code: what the mail carries for the reader (a verification link, a recovery key) */
    public record Mail(String to, String subject, String text, String code) {}

    private final List<Mail> mails = new ArrayList<>();

    synchronized void send(String to, String subject, String text, String code) {
        mails.add(new Mail(to, subject, text, code));
        System.out.println("[outbox] to " + to + ": " + subject + "\n" + text);
    }

    public synchronized List<Mail> all() {
        return new ArrayList<>(mails);
    }

    /** the last mail sent to this address, or null */
    public synchronized Mail last(String to) {
        for (int i = mails.size() - 1; i >= 0; i--) if (mails.get(i).to().equalsIgnoreCase(to)) return mails.get(i);
        return null;
    }
}
