/*
 * Shows the book catalog as tabs of lists and keeps a splash dialog up while a background task
 * fills those lists. With no connection it loads installed books from the database and pairs them
 * with an empty list. Otherwise it initialises the full lists, builds the tabs and then updates
 * the database in a second background task. onResume refreshes the installed list and redraws both
 * lists, except on the resume that directly follows onCreate. A SearchNotifier registered with the
 * search classes turns a search hit into highlightBook, which switches to the first tab and
 * scrolls to the matching row.
 */
package biz.mitetra.neobook;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TabHost;

import biz.mitetra.neobook.book.BookItem;
import biz.mitetra.neobook.booklist.BookListManager;
import biz.mitetra.neobook.booklist.CustomListAdapter;
import biz.mitetra.neobook.server.ServerAdapter;

import com.example.search.SuggestionProvider2;

import java.util.ArrayList;

public class MainActivity extends TabActivity {

	private BookListManager mBookListManager;
	/**
	 * Set in onCreate so the first onResume skips the refresh that onCreate's own loading already
	 * covers; onResume then clears it, so each later resume refreshes.
	 */
	private boolean isBookListUpdated = false;

    public static final boolean HAS_TAB_NEW = false;

    /**
     * Menu item ids, shared by onCreateOptionsMenu and the switch in onOptionsItemSelected.
     */
    final int OPTION_SEARCH = 1;
    final int OPTION_SHARE = 2;
    final int OPTION_ABOUT = 3;

    private final String SHARE_TEXT = "Читай бесплатно на Android - каталог электронных книг \"Neobook\". https://market.android.com/details?id=biz.mitetra.neobook";
	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TabHost mHost = getTabHost();
		LayoutInflater.from(this).inflate(R.layout.main,
				mHost.getTabContentView(), true);
		// The splash dialog also locks the activity to portrait; each branch's onPostExecute
		// dismisses it once loading ends.
		final AlertDialog pd = MyCustomDialog.show(this, MyCustomDialog.DIALOG_SPLASH);
		isBookListUpdated = true;
        ServerAdapter sl = ServerAdapter.getInstance();
        ConnectivityManager conMan = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		// NotifierTool.TESTING is passed through unchanged.
		if (!sl.checkInternetConnection(conMan, NotifierTool.TESTING)) // no connection: show installed books only
		{

			if (mBookListManager == null) {

				mBookListManager = new BookListManager();
				new AsyncTask<Void, Void, Boolean>() {
					@Override
					protected Boolean doInBackground(Void... params) {
						boolean b;
						if (!mBookListManager
								.fetchInstalledFromDB(getApplicationContext())) {
							Log.e("", "Unexpected error. Cannot show installed apps");
							b = false;
						} else {

							b = true;
						}

						return b;
					}

					@Override
					protected void onPostExecute(Boolean result) {
						pd.dismiss();
						// An empty installed list gets one placeholder row carrying the empty-list
						// message. Because the list then has one item, createTab's own empty check
						// adds no second row.
						if (mBookListManager.getInstalledBookList().size() < 1) {
							mBookListManager.getInstalledBookList().add(
									new BookItem("", getString(R.string.empty_list_message), "",
											0, false));
						}
						mBookListManager
								.initEmptyList(getApplicationContext());

						createTab(
								mHost,
								R.drawable.tab_installed_selector,
								R.id.list3,
								mBookListManager.getInstalledBookList(), false);
						// Offline, the installed tab is added first, so it becomes tab index 0.
						createTab(mHost, R.drawable.tab_popular_selector,
								R.id.list2,
                                mBookListManager.getEmptyBookList(),
								false);
					}

				}.execute((Void) null);
			}
		} else // LOAD BOKS from SERVER
		{

			if (mBookListManager == null) {

				mBookListManager = new BookListManager();
				new AsyncTask<Void, Void, Boolean>() { // init Lists
					@Override
					protected Boolean doInBackground(Void... params) {
                        boolean b;
						if (!mBookListManager
								.initLists(getApplicationContext())) {
							Log.e("BookListManager", "Something went wrong, while boklists inits");
							b = false;
						} else {
                            b = true;
                        }

						return b;
					}

					@Override
					protected void onPostExecute(Boolean result) {
                        // Tabs are built only when initLists succeeded; on failure the splash is
                        // still dismissed and the database update still runs.
                        if (result) {
                            if (mBookListManager.getInstalledBookList().size() < 1) {
                                mBookListManager.getInstalledBookList().add(
                                        new BookItem("", getString(R.string.empty_list_message), "",
                                                0, false));
                            }

                            // Online, the all-books list is added first and becomes tab 0, and it
                            // is the only list whose adapter gets checking set to true.
                            createTab(mHost, R.drawable.tab_popular_selector,
                                    R.id.list2,
                                    BookListManager.getAllBookList(), true);
                            createTab(
                                    mHost,
                                    R.drawable.tab_installed_selector,
                                    R.id.list3,
                                    mBookListManager.getInstalledBookList(), false);
                        }

						// Starts only after the lists are initialised and the tabs built, and runs
						// on its own background task so the splash can close without waiting for
						// it.
						new AsyncTask<Void, Void, Void>() // Update DB
						{
							@Override
							protected Void doInBackground(Void... params) {
								mBookListManager
										.updateDB(getApplicationContext());
								return null;
							}
						}.execute();

						pd.dismiss();

						super.onPostExecute(result);
					}

				}.execute((Void) null);
			} else {
				// When a manager already exists, the flag is cleared so the next onResume
				// refreshes the installed list.
				isBookListUpdated = false;
			}
		}

		// Both setters store the notifier statically, so each new MainActivity replaces the
		// previous one as the receiver of search hits.
		SearchNotifier sn = new SearchNotifier();
		SuggestionProvider2.setNotifier(sn);
		SearchActivity.setNotifier(sn);

	}

	@Override
	protected void onResume() {
		// Guards the background task below, which dereferences mBookListManager.
		if (mBookListManager == null) {
			mBookListManager = new BookListManager();
		}

		if (!isBookListUpdated) {
			// Refreshes the installed list off the UI thread; only when it reports a change are
			// both list adapters told to redraw.
			new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... params) {
					return mBookListManager
							.refreshInstalledIList(getApplicationContext());
				}

				@Override
				protected void onPostExecute(Boolean result) {
					if (result) {
						ListView lv = (ListView) findViewById(R.id.list2);
						((ArrayAdapter) lv.getAdapter()).notifyDataSetChanged();

						lv = (ListView) findViewById(R.id.list3);
						((ArrayAdapter) lv.getAdapter()).notifyDataSetChanged();
					}

					super.onPostExecute(result);
				}

			}.execute((Void) null);
		}
		// Cleared on every resume, so only the resume right after onCreate is skipped.
		isBookListUpdated = false;
		super.onResume();
	}

    /**
     * Change current tab and highlight element with specified num id
     * @param num is position of element in popular books list
     */
    public void highlightBook(int num) {
        // Tab 0 is whichever tab createTab added first, and num is an index into the list2 list.
        this.getTabHost().setCurrentTab(0);
        ListView  mListView = (ListView) findViewById(R.id.list2);
        mListView.setSelection(num);
    }

	/**
	 * Wraps a list in a CustomListAdapter bound to the ListView with contentViewId and adds a tab
	 * with an icon indicator. An empty list is given a placeholder row first, so the tab never
	 * shows an empty view.
	 */
	private void createTab(TabHost host, int imageId, int contentViewId,
			ArrayList<BookItem> bookList, boolean checking) {

		View tabview = createTabView(host.getContext(), imageId);
		TabHost.TabSpec spec = host.newTabSpec("").setIndicator(tabview)
				.setContent(contentViewId);
        ListView mListView = (ListView) findViewById(contentViewId);

        if (bookList.size() < 1) {
			bookList.add(new BookItem("", getString(R.string.empty_list_message), "",
					0, false));
		}

        mListView.setAdapter(new CustomListAdapter(this, -1, bookList, checking));
		host.addTab(spec);
	}

	private View createTabView(final Context context, final int imageId) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.tabs_title, null);
		view.findViewById(R.id.tab_icon).setBackgroundResource(imageId);
		return view;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		menu.add(1, OPTION_SHARE, 2, R.string.menu_share).setIcon(R.drawable.menu_share);
        // Search is offered only when the full list has more than two items; with exactly two it
        // is left out. Its order value 1 still places it before share (2) and info (3).
        if(BookListManager.getAllBookList().size() > 2) {
            menu.add(1, OPTION_SEARCH, 1, R.string.menu_search).setIcon(R.drawable.menu_search);
        }
        menu.add(1, OPTION_ABOUT, 3, R.string.menu_info).setIcon(R.drawable.menu_info);


        return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
            case OPTION_SEARCH:
                onSearchRequested();
                break;
            case OPTION_SHARE:
                // Plain-text send intent carrying the app name as subject and the store link text,
                // shown through a chooser.
                final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, SHARE_TEXT);

                startActivity(Intent.createChooser(shareIntent, getString(R.string.share_title)));
			break;
            case OPTION_ABOUT:
                MyCustomDialog.show(this, MyCustomDialog.DIALOG_ABOUT);

                break;
            default:
                Log.w("", "Unsupported menu item");
		}

		// The superclass result is returned for every item, handled or not.
		return super.onOptionsItemSelected(item);
	}

    /**
     * Forwards the index reported by search to highlightBook on the enclosing activity.
     */
    class SearchNotifier implements NotifierTool {

        @Override
        public void notify(final int index) {

            MainActivity.this.highlightBook(index);

        }

    }

}
