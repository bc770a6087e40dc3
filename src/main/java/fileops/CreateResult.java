/*
 * Possible outcomes of creating a file or folder, including rejected names.
 */
package fileops;

public enum CreateResult {
    FILE_ALREADY_EXISTS,
    FILE_CREATION_SUCCESS,
    FOLDER_CREATION_SUCCESS,
    INVALID_FILE_NAME
}
