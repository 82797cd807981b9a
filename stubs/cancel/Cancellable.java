package cancel;

/**
 * Stands in for an outside library's cancellable handle (helper/LockReleaser).
 */
public interface Cancellable {

    boolean isCancelled();

    void cancel();
}
