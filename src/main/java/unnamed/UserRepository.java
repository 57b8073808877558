package unnamed;

/**
 * Receives the load state of a paged user list.
 */
public interface UserRepository {
    void onStateChanged(LoadState state);
}
