package model;

/**
 * One to-do note: its text and its row id in NoteDatabase.
 */
public class TextItem {
    public long id;
    public String text;

    public TextItem(long id, String text) {
        this.id = id;
        this.text = text;
    }
}
