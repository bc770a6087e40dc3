package fileops;

/**
 * States a service can report: working, unwritable, failed with exception, ready.
 */
public enum ServiceStatus {
    SERVICE_WORKING,
    NOT_WRITABLE,
    EXCEPTION,
    READY
}
