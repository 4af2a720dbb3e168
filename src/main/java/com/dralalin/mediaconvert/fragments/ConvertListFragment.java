/*
 * Shows the stored list of converted media items in a vertical RecyclerView and lets the user
 * delete one item or clear them all. The fragment owns the items list, fills it from
 * MediaItem.loadAll in refreshList, and serves it to MediaItemAdapter through the MediaActions
 * callbacks getItem, getCount and removeItem. Dialogs, drawer closing and re-conversion are
 * forwarded to the host activity, which the code casts to MainHomeScreen. Three views swap
 * visibility: the list and the clear button while items exist, and the empty-list text otherwise.
 */
package com.dralalin.mediaconvert.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dralalin.mediaconvert.R;
import com.dralalin.mediaconvert.adapter.MediaItemAdapter;
import com.dralalin.mediaconvert.model.MediaItem;
import com.dralalin.mediaconvert.screens.MainHomeScreen;
import com.dralalin.mediaconvert.utils.ErrorLogger;
import com.dralalin.mediaconvert.utils.GridSpacingDecoration;

import java.util.ArrayList;

public class ConvertListFragment extends Fragment implements View.OnClickListener, MediaItemAdapter.MediaActions {

    private TextView emptyListView, emptyButton;

    private RecyclerView convertList;

    /**
     * The list the adapter reads by position. It stays null until the first refreshList call that
     * has a context, and is cleared and refilled in place when it already holds items.
     */
    private ArrayList<MediaItem> items;

    private MediaItemAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.convertlist_fragment, container, false);

        try {

            convertList = root.findViewById(R.id.convertList);

            emptyListView = root.findViewById(R.id.emptyList);
            emptyButton = root.findViewById(R.id.btnEmptyList);

            emptyButton.setOnClickListener(this);

            // The views must be looked up before refreshList runs, because it toggles their
            // visibility and attaches the adapter. A failure here is only logged, and the inflated
            // root is still returned.
            refreshList();
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }

        return root;
    }

    @Override
    public void closeDrawer(String drawer) {
        try {
            if (getActivity() != null) {
                ((MainHomeScreen) getActivity()).closeDrawer(drawer);
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    @Override
    public void showMessage(String message, int icon, String color) {

        try {
            if (getActivity() != null) {
                ((MainHomeScreen) getActivity()).showMessageDialog(message, color, icon);
            }

        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * The adapter calls this with a position in 0..getCount()-1; any other position makes
     * ArrayList throw IndexOutOfBoundsException.
     */
    @Override
    public MediaItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public void reconvert(String sourcePath) {
        try {
            if (getActivity() != null) {
                ((MainHomeScreen) getActivity()).setUrlText(sourcePath);
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * The item's delete runs before the item leaves the list, since both steps use the same
     * position. If delete throws, the catch skips the removal and the success message.
     */
    @Override
    public void removeItem(int position) {
        try {
            items.get(position).delete();
            items.remove(position);
            adapter.refresh();

            // Only the change to an empty list is handled here; while items remain, the list views
            // keep their current visibility.
            if (items.size() == 0) {
                emptyListView.setVisibility(View.VISIBLE);
                emptyButton.setVisibility(View.GONE);
                convertList.setVisibility(View.GONE);
            }

            showMessage(getString(R.string.item_delete), R.drawable.checkicon, "#5dc500");

        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Context getContext() {
        return super.getContext();
    }

    @Override
    public void onClick(View v) {

        try {

            switch (v.getId()) {
                case R.id.btnEmptyList:

                    // Local items are deleted and the list cleared only when MediaItem.clearAll
                    // returns true; when it returns false, nothing changes on screen.
                    if (MediaItem.clearAll()) {
                        if (items != null && items.size() > 0) {
                            for (MediaItem item : items) {
                                item.delete();
                            }

                            items.clear();
                            adapter.refresh();

                            emptyListView.setVisibility(View.VISIBLE);
                            convertList.setVisibility(View.GONE);
                            emptyButton.setVisibility(View.GONE);
                        }
                    }
                    break;
            }

        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

    /**
     * Shows the list and the clear button only when an adapter exists and items is non-empty;
     * otherwise it falls back to the empty-state text.
     */
    private void refreshVisibility() {

        try {

            if (adapter != null && items.size() > 0) {
                adapter.refresh();

                emptyButton.setVisibility(View.VISIBLE);
                convertList.setVisibility(View.VISIBLE);
                emptyListView.setVisibility(View.GONE);

            } else {
                emptyButton.setVisibility(View.GONE);
                convertList.setVisibility(View.GONE);
                emptyListView.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            ErrorLogger.logError(e);
        }

    }

    /**
     * Reloads items from MediaItem.loadAll. The first time items are found, it builds the adapter
     * and sets up the RecyclerView; later calls reuse that setup and only refresh through
     * refreshVisibility. Without a context it does nothing. When loadAll returns null, items has
     * already been cleared but the views keep their state.
     */
    public void refreshList() {

        try {

            if (getContext() != null) {

                if (items != null && items.size() > 0) {
                    items.clear();
                } else {
                    items = new ArrayList<>();
                }

                ArrayList<MediaItem> allItems = MediaItem.loadAll();
                if (allItems != null) {
                    items.addAll(allItems);

                    if (items.size() > 0) {
                        if (adapter != null) {
                            refreshVisibility();
                        } else {

                            adapter = new MediaItemAdapter(this);

                            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);

                            GridSpacingDecoration itemDecoration = new GridSpacingDecoration(1, 0, true);

                            convertList.addItemDecoration(itemDecoration);

                            // This setup runs once, because adapter is non-null afterwards, so the
                            // item decoration is added only a single time.
                            convertList.getRecycledViewPool().clear();
                            convertList.setLayoutManager(layoutManager);
                            convertList.setItemAnimator(new DefaultItemAnimator());
                            convertList.setHasFixedSize(true);

                            convertList.setAdapter(adapter);

                            emptyButton.setVisibility(View.VISIBLE);
                            convertList.setVisibility(View.VISIBLE);
                            emptyListView.setVisibility(View.GONE);
                        }
                    } else {
                        emptyListView.setVisibility(View.VISIBLE);
                        convertList.setVisibility(View.GONE);
                        emptyButton.setVisibility(View.GONE);
                    }
                }
            }
        } catch (Exception e) {
            ErrorLogger.logError(e);
        }
    }

}
