/*
 * Holds one book as a package id, title, author, integer mark and new flag, built either directly
 * or from a server JSON object; the mark drives sorting in BookListManager and the star shown by
 * CustomListAdapter.
 */
package biz.mitetra.neobook.book;

import org.json.JSONException;
import org.json.JSONObject;

public class BookItem {
    private static String JSON_AUTHOR = "author";
    private static String JSON_TITLE = "book_name";
    private static String JSON_ID = "market_id";
    private static String JSON_DATE = "date_added";

    private String id;
    private String title;
    private String author;
    private int mark;
    private boolean isNew;

    public BookItem(String id, String title, String author, int mark, boolean isNew) {
        this.id = id;
        this.title = title;
        this.author = author;
        this.mark = mark;
        this.isNew = isNew;
    }

    /**
     * Reads the id, title and author from the market_id, book_name and author keys;
     * JSONObject.getString throws JSONException when a key is missing, so no half-filled item is
     * built.
     */
    public BookItem(JSONObject jsonObject, int mark, boolean isNewBook) throws JSONException {
        this(jsonObject.getString(JSON_ID), jsonObject.getString(JSON_TITLE), jsonObject.getString(JSON_AUTHOR), mark, isNewBook);
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title ;
    }

    public String getAuthor() {
        return author;
    }

    public int getMark() {
        return mark;
    }

    public boolean isNew() {
        return isNew;
    }

    public void markNew() {
        isNew = true;
    }

    /**
     * For author "A" and title "B" this gives "A, B".
     */
    public String getFullTitle() {
        return author + ", " + title;
    }
}
