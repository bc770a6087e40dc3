package fileops;

/**
 * Results of an existence check, keeping EXIST_OTG apart from plain EXIST.
 */
public enum ExistResult {
    EXIST,
    EXIST_OTG,
    SUCCESS,
    FAILURE,
}
