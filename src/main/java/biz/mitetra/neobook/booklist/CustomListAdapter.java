/*
 * Draws each BookItem as a list row with icon, new ribbon, title, author, star bar and one button,
 * reusing recycled rows through a ViewHolder kept in the view's tag. The mark picks the layout: 0
 * gives a bare text row, 40, 45 and 50 set the last star image, and any other positive mark shows
 * the full row but logs a warning. The constructor's toInstall flag sets the button for every row,
 * so one adapter either opens market pages for books to install or launches installed books.
 */
package biz.mitetra.neobook.booklist;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import biz.mitetra.neobook.R;
import biz.mitetra.neobook.book.BookItem;
import biz.mitetra.neobook.icons.IconsManager;

import java.util.List;

public class CustomListAdapter extends ArrayAdapter<BookItem> {
    /**
     * Set once in the constructor; it picks the button label, background and click action for all
     * rows.
     */
    private boolean isInstallButton = false;
    /**
     * The same list handed to ArrayAdapter; getCount reads its size directly and gives 0 for a
     * null list.
     */
    private List<BookItem> items;
    private final String marketUrl = "https://market.android.com/details?id=";

    public CustomListAdapter(Context context, int textViewResourceId,
                             List<BookItem> objects, boolean toInstall) {
        super(context, textViewResourceId, objects);
        this.isInstallButton = toInstall;
        this.items = objects;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        View packageView;

        ViewHolder holder;
        // A row is inflated only when no recycled view is passed in, and the holder saves the
        // findViewById lookups for reuse. position is written only here, so a reused row keeps the
        // position it was first inflated for.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            packageView = inflater.inflate(R.layout.book_item, null);
            holder = new ViewHolder();
            holder.position = position;
            holder.book_icon = (ImageView)packageView.findViewById(R.id.book_icon);
            holder.book_newribbon = (ImageView) packageView.findViewById(R.id.book_newribbon);
            holder.book_button = (Button) packageView.findViewById(R.id.book_button);
            holder.book_name = (TextView) packageView.findViewById(R.id.book_name);
            holder.book_author = (TextView) packageView.findViewById(R.id.book_author);
            holder.lastStar = (ImageView)packageView.findViewById(R.id.last_star_iv);
            holder.book_marks_bar = (LinearLayout) packageView.findViewById(R.id.book_marks_bar);
            packageView.setTag(holder);
        } else {
            packageView = convertView;
            holder = (ViewHolder)packageView.getTag();
        }
        final BookItem item = getItem(position);
        if (item != null) {
            int mark = item.getMark();


            // Only real books (positive mark) get the icon, ribbon, button label and author; the
            // padding reset undoes the 5-pixel top padding that a recycled placeholder row may
            // carry.
            if (mark > 0) {
                // Icon
                IconsManager.getInstance().getIconAndSet(item.getId(), holder.book_icon);
                // New indicator
                holder.book_newribbon.setVisibility(item.isNew() ? View.VISIBLE : View.GONE);
                holder.book_button.setText(isInstallButton ? "УСТАНОВИТЬ" : "ЧИТАТЬ" );
                holder.book_button
                        .setBackgroundResource(isInstallButton ? R.drawable.button_install : R.drawable.button_open);
                holder.book_author.setText(item.getAuthor());
                holder.book_name.setPadding(0, 0, 0, 0);
            }

            holder.book_name.setText(item.getTitle());

            // Star image
            holder.book_marks_bar.setVisibility(View.VISIBLE);
            // Visibility is reset on every bind because a recycled view may come from a
            // placeholder row that hid these views.
            holder.book_button.setVisibility(View.VISIBLE);
            holder.book_author.setVisibility(View.VISIBLE);
            // Mark 45, for example, sets the half star, while mark 0 hides the bar, button and
            // author, clears the icon and ribbon and pads the title down by 5 pixels. Any other
            // mark, such as 42, leaves lastStar with whatever image the recycled row already had.
            switch (mark) {
                case 0:
                    holder.book_marks_bar.setVisibility(View.GONE);
                    holder.book_button.setVisibility(View.GONE);
                    holder.book_author.setVisibility(View.GONE);
                    holder.book_name.setPadding(0, 5, 0, 0);
                    holder.book_icon.setImageDrawable(null);
                    holder.book_newribbon.setVisibility(View.GONE);
                    break;
                case 40:
                    holder.lastStar.setImageResource(R.drawable.star_inactive);
                    break;
                case 45:
                    holder.lastStar.setImageResource(R.drawable.star_half);
                    break;
                case 50:
                    holder.lastStar.setImageResource(R.drawable.star_active);
                    break;
                default:
                    Log.w("", "Unhandled book mark: " + item.getMark());
                    break;
            }

            // Each bind sets a new listener that replaces the earlier one, so a click acts on the
            // item captured for this position.
            holder.book_button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Open the market page or launch the installed Book
                    Intent intent;
                    if (isInstallButton) {
                        // For example, id "biz.mitetra.x" opens marketUrl followed by
                        // "biz.mitetra.x".
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl + item.getId()));
                    } else {
                        // getLaunchIntentForPackage returns null when the package is not installed
                        // or has no launch activity; that case is only logged below.
                        intent = getContext().getPackageManager().getLaunchIntentForPackage(item.getId());
                    }

                    Log.d("BookClick", "Book package " + item.getId() + ", intent=" + intent);
                    if (intent != null) {
                        getContext().startActivity(intent);
                    } else {
                        Log.w("", "Cannot launch book, id = " + item.getId());
                    }
                }
            });
        } else {
            Log.w("CustomListAdapter", "getView (" + position + "), Item is null");
        }

        return packageView;
    }

    /**
     * Holder for the list items.
     */
    class ViewHolder{
        ImageView book_icon;
        ImageView book_newribbon;
        TextView book_name;
        TextView book_author;
        ImageView lastStar;
        Button book_button;
        LinearLayout book_marks_bar;
        int position;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }
}
