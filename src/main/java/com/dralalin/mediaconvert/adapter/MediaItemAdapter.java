/*
 * Shows the list of converted media in a RecyclerView and turns taps into actions on the source or
 * converted file. The adapter keeps no list of its own: count, items, removal, messages, drawer
 * control and the Context all come from the host through MediaActions. Each clickable view carries
 * its adapter position as its tag, and every click or menu handler parses that tag back into an
 * int to look up the item. Failures in every handler are logged and not rethrown, so a bad item
 * never crashes the list.
 */
package com.dralalin.mediaconvert.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.dralalin.mediaconvert.MainApp;
import com.dralalin.mediaconvert.R;
import com.dralalin.mediaconvert.model.MediaItem;
import com.dralalin.mediaconvert.utils.AppUtils;
import com.dralalin.mediaconvert.utils.ErrorLogger;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

/**
 * The adapter is its own click listener for every row's source text, output text and menu button;
 * onClick tells them apart by view id.
 */
public class MediaItemAdapter extends RecyclerView.Adapter implements View.OnClickListener {
    private final MediaActions listener;
    /**
     * Height in pixels that applyCardSize gives every card, computed once from 200 dp; it needs
     * MainApp.appInstance to be set, which MainApp.onCreate does before any activity builds this
     * adapter.
     */
    private final int cardHeight;
    /**
     * Holds the popup that is open, so onMenuItemSelected can drop it after a choice.
     */
    private PopupMenu popupMenu;

    public MediaItemAdapter(MediaActions listener) {
        this.cardHeight = AppUtils.dpToPx(200, MainApp.appInstance.get());
        this.listener = listener;
    }

    /**
     * The media menu is inflated only for the row's menu button, which is the only view that
     * onClick sends here. The selection lambda captures that button, so the chosen action reads
     * the position from its tag.
     */
    private void showMenu(View v) {
        try {
            popupMenu = new PopupMenu(listener.getContext(), v);
            if (v.getId() == R.id.btnMenu) {
                popupMenu.getMenuInflater().inflate(R.menu.media_menu, popupMenu.getMenu());
            }
            popupMenu.setOnMenuItemClickListener(item -> onMenuItemSelected(v, item));
            popupMenu.show();
        } catch (Exception err) {
            ErrorLogger.logError(err);
        }
    }

    private boolean onMenuItemSelected(View v, MenuItem item) {
        try {
            // Every case parses the menu button's tag, set in bindItem, as the row position (tag 3
            // gives "3" and then 3), runs its action, then asks the host to close the left drawer.
            switch (item.getItemId()) {
                case R.id.nav_open_convert:
                    openConvert(Integer.parseInt(v.getTag().toString()));
                    listener.closeDrawer("left");
                    break;
                case R.id.nav_reconvert:
                    // Reconvert starts from the item's source path or URL, the same one that
                    // openSource uses, not its converted output.
                    String sourcePath = listener.getItem(Integer.parseInt(v.getTag().toString())).getSourcePath();
                    listener.reconvert(sourcePath);
                    listener.closeDrawer("left");
                    break;
                case R.id.nav_open_share:
                    shareItem(Integer.parseInt(v.getTag().toString()));
                    listener.closeDrawer("left");
                    break;
                case R.id.nav_delete:
                    deleteItem(Integer.parseInt(v.getTag().toString()));
                    listener.closeDrawer("left");
                    break;
                case R.id.nav_open_source:
                    openSource(Integer.parseInt(v.getTag().toString()));
                    listener.closeDrawer("left");
                    break;
                default:
                    break;
            }
            if (popupMenu != null) {
                popupMenu = null;
            }
        } catch (Exception err) {
            ErrorLogger.logError(err);
        }
        // Returns false for every item, including the ones it handled.
        return false;
    }

    private void openSource(int pos) {
        try {
            String sourcePath = listener.getItem(pos).getSourcePath();
            if (sourcePath.startsWith("http://") || sourcePath.startsWith("https://")) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sourcePath));
                listener.getContext().startActivity(intent);
            } else {
                File sourceFile = new File(sourcePath);
                if (sourceFile.exists()) {
                    String mimeType = AppUtils.getMimeType(sourcePath);
                    Uri sourceUri = Uri.fromFile(sourceFile);
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setDataAndType(sourceUri, mimeType);
                    listener.getContext().startActivity(browserIntent);
                } else {
                    listener.showMessage(listener.getContext().getString(R.string.input_remove), R.drawable.deniedicon, "#ff0000");
                }
            }
        } catch (Exception err) {
            ErrorLogger.logError(err);
            try {
                if (listener != null) {
                    listener.showMessage(listener.getContext().getString(R.string.cannot_open), R.drawable.deniedicon, "#ff0000");
                }
            } catch (Exception ex) {
                // Logs the first error, not the message failure.
                ErrorLogger.logError(err);
            }
        }
    }

    /**
     * Opens the converted output with a MIME type inferred from its path.
     */
    private void openConvert(int pos) {
        // A missing file gives the output_remove message instead of an intent; any exception,
        // including a failed startActivity, shows cannot_open.
        try {
            String outputPath = listener.getItem(pos).getOutputPath();
            File outFile = new File(outputPath);
            if (outFile.exists()) {
                String mimeType = AppUtils.getMimeType(outputPath);
                Uri outputUri = Uri.fromFile(outFile);
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setDataAndType(outputUri, mimeType);
                listener.getContext().startActivity(browserIntent);
            } else {
                listener.showMessage(listener.getContext().getString(R.string.output_remove), R.drawable.deniedicon, "#ff0000");
            }
        } catch (Exception err) {
            ErrorLogger.logError(err);
            try {
                if (listener != null) {
                    listener.showMessage(listener.getContext().getString(R.string.cannot_open), R.drawable.deniedicon, "#ff0000");
                }
            } catch (Exception ex) {
                ErrorLogger.logError(err);
            }
        }
    }

    /**
     * Sends the output file through a chooser as an EXTRA_STREAM file Uri, with its base name as
     * the title: "/storage/out/clip.mp4" gives "clip". A missing output shows output_remove;
     * unlike the open actions, an exception here is only logged and shows no message.
     */
    private void shareItem(int pos) {
        try {
            String outputPath = listener.getItem(pos).getOutputPath();
            File outFile = new File(outputPath);
            if (outFile.exists()) {
                String mimeType = AppUtils.getMimeType(outputPath);
                Uri outputUri = Uri.fromFile(outFile);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType(mimeType);
                shareIntent.putExtra(Intent.EXTRA_TITLE, FilenameUtils.getBaseName(outputPath));
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, listener.getContext().getString(R.string.video_from_app));
                shareIntent.putExtra(Intent.EXTRA_STREAM, outputUri);
                shareIntent.putExtra(Intent.EXTRA_TEXT, listener.getContext().getString(R.string.app_name));
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                listener.getContext().startActivity(Intent.createChooser(shareIntent, listener.getContext().getString(R.string.share_via)));
            } else {
                listener.showMessage(listener.getContext().getString(R.string.output_remove), R.drawable.deniedicon, "#ff0000");
            }
        } catch (Exception err) {
            ErrorLogger.logError(err);
        }
    }

    /**
     * Removes the stored entry keyed by the item's timestamp, so timestamp 42 removes "item_42",
     * before asking the host to drop the row. If getItem throws, neither step runs.
     */
    private void deleteItem(int pos) {
        try {
            long timestamp = listener.getItem(pos).getTimestamp();
            AppUtils.removePref("item_" + timestamp);
            listener.removeItem(pos);
        } catch (Exception err) {
            ErrorLogger.logError(err);
        }
    }

    /**
     * Rebinds every row, because the adapter has no finer view of what changed in the host's data.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // The count comes straight from the host, so the host must call refresh after it changes
        // its data.
        return listener.getCount();
    }

    @Override
    @SuppressLint("InflateParams")
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Returns null if inflation fails, so onBindViewHolder's cast assumes inflation succeeded.
        return inflateViewHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindItem((MediaViewHolder) viewHolder, i);
    }

    /**
     * Each label is a resource prefix plus the value, passed through fromHtmlCompat; the date uses
     * the Joda pattern "MMM, dd yyyy HH:mm". The thumbnail is loaded only when the item has a path
     * for it. The position i is stored as the tag of the source text, output text and menu button
     * so that the click handlers can find the item again.
     */
    public void bindItem(MediaViewHolder boundHolder, int i) {
        try {
            MediaItem item = listener.getItem(i);
            if (item != null) {
                if (item.getThumbnailPath() != null) {
                    Picasso.get().load(new File(item.getThumbnailPath())).into(boundHolder.itemImage);
                }
                boundHolder.sourceText.setText(AppUtils.fromHtmlCompat(boundHolder.itemImage.getContext().getString(R.string.source_path) + item.getSourcePath()));
                boundHolder.sourceText.setTag(i);
                boundHolder.sourceText.setOnClickListener(this);
                boundHolder.convertText.setText(AppUtils.fromHtmlCompat(boundHolder.itemImage.getContext().getString(R.string.output_path) + item.getOutputPath()));
                boundHolder.convertText.setTag(i);
                boundHolder.convertText.setOnClickListener(this);
                boundHolder.dateText.setText(AppUtils.fromHtmlCompat(boundHolder.itemImage.getContext().getString(R.string.created_date) + new org.joda.time.DateTime(item.getTimestamp()).toString("MMM, dd yyyy HH:mm")));
                boundHolder.menuButton.setTag(i);
                boundHolder.menuButton.setOnClickListener(this);
                boundHolder.applyCardSize();
            }
        } catch (Exception err) {
            ErrorLogger.logError(err);
        }

    }

    @SuppressLint("InflateParams")
    public MediaViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        try {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                // Inflated with a null parent, so the row layout gets no parent layout params;
                // applyCardSize later sets the card's size directly.
                View itemRow = inflater.inflate(R.layout.media_item, null, false);
                if (itemRow != null) {
                    return new MediaViewHolder(itemRow);
                }
            }
        } catch (Exception err) {
            ErrorLogger.logError(err);
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        try {
            // Taps on the two path texts open the files at once; the menu button opens the popup
            // with the other actions.
            switch (v.getId()) {
                case R.id.mainItemSource:
                    openSource(Integer.parseInt(v.getTag().toString()));//Open source file
                    break;
                case R.id.mainItemConvert:
                    openConvert(Integer.parseInt(v.getTag().toString()));//Open output file
                    break;
                case R.id.btnMenu:
                    showMenu(v);
                    break;
            }
        } catch (Exception err) {
            ErrorLogger.logError(err);
        }
    }

    /**
     * Looks up the row views once per inflated row so that bindItem can reuse them each time the
     * row is recycled.
     */
    class MediaViewHolder extends RecyclerView.ViewHolder {
        final View itemView;
        final RelativeLayout mainCard;
        final ImageView itemImage;
        final ImageView menuButton;
        final TextView sourceText;
        final TextView convertText;
        final TextView dateText;

        MediaViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            mainCard = itemView.findViewById(R.id.mainCard);
            itemImage = itemView.findViewById(R.id.mainItemImg);
            menuButton = itemView.findViewById(R.id.btnMenu);
            sourceText = itemView.findViewById(R.id.mainItemSource);
            convertText = itemView.findViewById(R.id.mainItemConvert);
            dateText = itemView.findViewById(R.id.mainItemDate);
        }

        /**
         * Replaces the card's layout params with new ones of full width and cardHeight, so any
         * layout rules given to mainCard in XML are not kept; invalidate then asks the card to
         * redraw.
         */
        void applyCardSize() {
            RelativeLayout.LayoutParams cardLayout = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    cardHeight
            );
            mainCard.setLayoutParams(cardLayout);
            mainCard.invalidate();
        }
    }

    /**
     * The host implements this to own the item list and the Context, and to carry out removal,
     * reconversion, messages and drawer closing for the adapter.
     */
    public interface MediaActions {
        MediaItem getItem(final int position);

        int getCount();

        void removeItem(final int position);

        void reconvert(final String sourcePath);

        /**
         * iconColor is a color string such as "#ff0000", the value every caller here passes.
         */
        void showMessage(final String message, final int iconRes, final String iconColor);

        void closeDrawer(String drawer);

        Context getContext();
    }
}
