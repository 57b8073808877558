/*
 * The states a paged load reports: loading, finished, or failed.
 */
package unnamed;

public enum LoadState {
    LOADING,
    DONE,
    ERROR
}
