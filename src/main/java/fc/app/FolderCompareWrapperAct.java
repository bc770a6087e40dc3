/*
 * The folder-compare entry of the start page. It shows FolderCompare itself, without other pages
 * around it.
 */
package fc.app;

public class FolderCompareWrapperAct extends FolderCompare {
}
