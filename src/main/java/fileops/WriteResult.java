package fileops;

/**
 * Three outcomes of a write attempt: unwritable, not created, or success.
 */
public enum WriteResult {
    NOT_WRITABLE,
    NOT_CREATED,
    SUCCESS,
}
