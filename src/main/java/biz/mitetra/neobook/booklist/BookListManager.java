/*
 * Keeps the book lists the app shows: every book from the server, the installed books, a
 * recent-books list and a one-row placeholder for when there is no connection. initLists fills
 * allBookList through ServerAdapter, sorts it by mark, then moves each book whose id equals an
 * installed package name into installedBookList. refreshInstalledIList and fetchInstalledFromDB
 * reconcile installedBookList with the packages MyPackageManager reports, and DBAdapter stores or
 * reloads that list. allBookList is static, so all instances share it and each new BookListManager
 * replaces it.
 */
package biz.mitetra.neobook.booklist;

import android.content.Context;
import android.util.Log;

import biz.mitetra.neobook.R;
import biz.mitetra.neobook.book.BookItem;
import biz.mitetra.neobook.db.DBAdapter;
import biz.mitetra.neobook.server.ServerAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BookListManager {
    public static final int NEW_BOOKS_COUNT = 12;

    private static ArrayList<BookItem> allBookList;
    private ArrayList<BookItem> lastBookList;
    private ArrayList<BookItem> installedBookList;
    private ArrayList<BookItem> emptyBookList;

    public BookListManager() {
        allBookList = new ArrayList<BookItem>();
        lastBookList = new ArrayList<BookItem>();
        installedBookList = new ArrayList<BookItem>();
        emptyBookList = new ArrayList<BookItem>();
    }

    public boolean initLists(Context context) {
        boolean ret = false;

        MyPackageManager packageManager = new MyPackageManager(context);
        ArrayList<MyPackageInfo> installedApps = packageManager.getInstalledBooks();
        // The server list goes straight into allBookList, so the sort and the exclusion below work
        // on it in place.
        ServerAdapter.getInstance().getServerBookList(allBookList);

        if (installedApps != null && allBookList != null) {
            sortAllBooksByPopularity();
            if (excludeInstalled(installedApps)) {
                ret = true;
            }
        }

        return ret;
    }

    // No internet connection
    public void initEmptyList(Context context) {
        // A mark of 0 with empty id and author is what CustomListAdapter draws as a bare message
        // row with no icon, stars or button.
        emptyBookList.add(new BookItem("", context.getString(R.string.empty_list_no_internet), "", 0, false));
    }

    public boolean refreshInstalledIList(Context context) {
        boolean ret = false;

        MyPackageManager packageManager = new MyPackageManager(context);
        ArrayList<MyPackageInfo> installedApps = packageManager.getInstalledBooks();

        if (installedApps != null) {
            // Remove books that are no longer installed
            ArrayList<BookItem> listToRemove = new ArrayList<>();

            for (BookItem book: installedBookList) {
                boolean isInstalled = false;
                for (MyPackageInfo packageInfo: installedApps) {
                    if (book.getId().equals(packageInfo.packagename)) {
                        isInstalled = true;
                        break;
                    }
                }

                if (!isInstalled) {
                    listToRemove.add(book);
                }
            }

            // Removal runs after the scan because removing from installedBookList inside its own
            // for-each loop would throw ConcurrentModificationException. Books dropped here are
            // not added back to allBookList.
            for (BookItem bookItem: listToRemove) {
                installedBookList.remove(bookItem);
            }

            // Move newly installed books to the installed list
            if (excludeInstalled(installedApps)) {
                DBAdapter db = new DBAdapter();
                // A failed open is only logged; insertAllInstalled and close still run.
                if (!db.open(context)) {
                    Log.w("", "initLists, Cannot open writable DB");
                }

                if (!db.insertAllInstalled(installedBookList)) {
                    Log.w("", "initLists, Cannot save books to DB");
                }
                db.close();

                ret = true;
            }
        }

        return ret;
    }

    /**
     * Saves the current installedBookList through DBAdapter, the same save step
     * refreshInstalledIList performs after it moves books.
     */
    public void updateDB(Context context) {
        DBAdapter db = new DBAdapter();
        if (!db.open(context)) {
            Log.w("", "initLists, Cannot open writable DB");
        }

        if (!db.insertAllInstalled(installedBookList)) {
            Log.w("", "initLists, Cannot save books to DB");
        }
        db.close();
    }

    public boolean fetchInstalledFromDB(Context context) {
        boolean ret = false;

        DBAdapter db = new DBAdapter();
        if (!db.open(context)) {
            Log.e("", "initLists, Cannot open writable DB");
        } else {
            MyPackageManager packageManager = new MyPackageManager(context);
            ArrayList<MyPackageInfo> installedApps = packageManager.getInstalledBooks();
            // Cleared first so the stored rows replace, rather than add to, whatever the list
            // held.
            installedBookList.clear();

            // Without a package list the stored rows are taken as they are; otherwise only rows
            // whose id equals an installed package name are kept.
            if (installedApps == null) {
                installedBookList.addAll(db.getAllInstalled());
            } else {
                for (BookItem bookFromDB : db.getAllInstalled()) {
                    boolean stillInstalled = false;

                    for (MyPackageInfo packageInfo: installedApps) {
                        if (bookFromDB.getId().equals(packageInfo.packagename)) {
                            stillInstalled = true;
                            break;
                        }
                    }

                    if (stillInstalled) {
                        installedBookList.add(bookFromDB);
                    }
                }
            }

            db.close();

            if (installedBookList == null) {
                Log.e("", "initLists, Cannot load books from DB");
            } else {
                ret = true;
            }
        }

        return ret;
    }

    private void addLastBooks(int count) {
        // Copies at most count books from the head of allBookList, which after sorting holds the
        // highest marks; count 12 with 5 books copies 5.
        for (int i = 0; i < Math.min(count, allBookList.size()); i++) {
            lastBookList.add(allBookList.get(i));
        }
    }

    private void sortAllBooksByPopularity() {
        Collections.sort(allBookList, new Comparator<BookItem>() {
            public int compare(BookItem book1, BookItem book2) {
                // Sorts by mark in descending order: for marks 40 and 50, compare returns 10, so
                // the 50 book comes first; marks 40, 50, 45 end up as 50, 45, 40.
                return book2.getMark() - book1.getMark();
            }
        });
    }

    private boolean excludeInstalled(ArrayList<MyPackageInfo> installedApps) {
        boolean ret = true;

        // For each installed package, the first book with an equal id moves to installedBookList
        // and leaves allBookList and lastBookList. The break right after the removal is needed,
        // because going on with the for-each over allBookList after removing from it would throw
        // ConcurrentModificationException.
        for (MyPackageInfo app: installedApps) {
            for (BookItem book : allBookList) {
                if (app.packagename.equals(book.getId())) {
                    installedBookList.add(book);
                    allBookList.remove(book);
                    lastBookList.remove(book);
                    break;
                }
            }
        }

        return ret;
    }

    public static ArrayList<BookItem> getAllBookList() {
        return allBookList;
    }

    public ArrayList<BookItem> getLastBookList() {
        return lastBookList;
    }

    public ArrayList<BookItem> getInstalledBookList() {
        return installedBookList;
    }

    public ArrayList<BookItem> getEmptyBookList() {
        return emptyBookList;
    }
}
