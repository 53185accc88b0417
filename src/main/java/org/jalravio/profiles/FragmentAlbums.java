/*
 * Shows the user's images grouped into three albums in a list, with a header where the thumb,
 * background and noxxx images are shown and can be changed. All server work goes through the
 * EventBus. The fragment posts requests such as api_albums_list and api_albums_save, and its
 * onEvent handles both those requests (clearing the list and starting progress) and the matching
 * _done replies. The inner Adapter holds the image list that the rows, the pick dialogs and the
 * save action all read. Edits made through a row's menu change that list in place until the save
 * action sends it.
 */
package org.jalravio.profiles;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrotec.tools.i18n.I18n;
import com.cyrotec.tools.objects.BdbBusMessage;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.ArrayUtils;
import org.jalravio.profiles.api.EpiAlbumsList;
import org.jalravio.profiles.objects.BklImage;

public class FragmentAlbums extends FragmentBase {

    /**
     * Created in onCreateView. onEvent only runs after onResume has registered with the bus, so by
     * then the adapter and the views in mHolder are both set.
     */
    private Adapter mAdapter;
    private Holder mHolder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this the host never calls onCreateOptionsMenu or onOptionsItemSelected for this
        // fragment.
        setHasOptionsMenu(true);

        // Created once per fragment; onCreateView refills its view fields each time the layout is
        // inflated.
        mHolder = new Holder();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.fragment_albums, null);

        setSubtitle(getString(R.string.menu_my_images));

        mHolder.images = (ListView) v.findViewById(R.id.images);

        // The header is added before setAdapter, which older ListView releases require. Passing
        // false makes the header row unselectable.
        mHolder.header = (LinearLayout) inflater.inflate(R.layout.fragment_albums_header, null);
        mHolder.images.addHeaderView(mHolder.header, null, false);

        mHolder.thumb_label = (TextView) mHolder.header.findViewById(R.id.thumb_label);
        mHolder.background_label = (TextView) mHolder.header.findViewById(R.id.background_label);
        mHolder.noxxx_label = (TextView) mHolder.header.findViewById(R.id.noxxx_label);

        mHolder.thumb = (ImageView) mHolder.header.findViewById(R.id.thumb);
        mHolder.background = (ImageView) mHolder.header.findViewById(R.id.background);
        mHolder.noxxx = (ImageView) mHolder.header.findViewById(R.id.noxxx);

        mAdapter = new Adapter(getActivity());
        mHolder.images.setAdapter(mAdapter);

        mHolder.thumb_label.setText(I18n.get().getString("my_images__title_my_thumb"));
        mHolder.background_label.setText(I18n.get().getString("my_images__title_my_background"));
        mHolder.noxxx_label.setText(I18n.get().getString("my_images__title_my_noxxx"));

        // Each header image opens a dialog listing pickable images plus buttons for "none" and
        // "auto". All three send api_albums_save, filling only the argument slot that belongs to
        // that image.
        mHolder.thumb.setOnClickListener(new View.OnClickListener() {
            // Kept so onPickedIdx can close the dialog. It is assigned from show(), which returns
            // before any pick can reach the listener on the UI thread.
            private AlertDialog mDialog;

            @Override
            public void onClick(View view) {

                WidgetPickIdx w = new WidgetPickIdx(getActivity());
                // false means both level 0 and level 1 images are offered.
                w.refreshView(mAdapter.getImagesPick(false));
                w.setOnActionListener(new WidgetPickIdx.OnActionListener() {
                    @Override
                    public void onPickedIdx(String idx) {
                        mDialog.dismiss();
                        // The picked idx goes in the fourth argument slot and the other slots stay
                        // null. The neutral and positive buttons below send the literal "none" or
                        // "auto" in that same slot.
                        EventBus.getDefault().post(new BdbBusMessage("api_albums_save", null, null, idx, null, null));
                    }
                });

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                mDialog = builder.setView(w)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setNeutralButton("ninguna", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                EventBus.getDefault().post(new BdbBusMessage("api_albums_save", null, null, "none", null, null));
                            }
                        })
                        .setPositiveButton("automatica", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                EventBus.getDefault().post(new BdbBusMessage("api_albums_save", null, null, "auto", null, null));
                            }
                        })
                        .show();
            }
        });

        // Same flow as the thumb listener, but every value goes in the fifth argument slot.
        mHolder.background.setOnClickListener(new View.OnClickListener() {
            private AlertDialog mDialog;

            @Override
            public void onClick(View view) {

                WidgetPickIdx w = new WidgetPickIdx(getActivity());
                w.refreshView(mAdapter.getImagesPick(false));
                w.setOnActionListener(new WidgetPickIdx.OnActionListener() {
                    @Override
                    public void onPickedIdx(String idx) {
                        mDialog.dismiss();
                        EventBus.getDefault().post(new BdbBusMessage("api_albums_save", null, null, null, idx, null));
                    }
                });

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                mDialog = builder.setView(w)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setNeutralButton("ninguna", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                EventBus.getDefault().post(new BdbBusMessage("api_albums_save", null, null, null, "none", null));
                            }
                        })
                        .setPositiveButton("automatica", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                EventBus.getDefault().post(new BdbBusMessage("api_albums_save", null, null, null, "auto", null));
                            }
                        })
                        .show();
            }
        });

        // Same flow again, but getImagesPick(true) limits the choice to level 1 images and every
        // value goes in the sixth slot.
        mHolder.noxxx.setOnClickListener(new View.OnClickListener() {
            private AlertDialog mDialog;

            @Override
            public void onClick(View view) {

                WidgetPickIdx w = new WidgetPickIdx(getActivity());
                w.refreshView(mAdapter.getImagesPick(true));
                w.setOnActionListener(new WidgetPickIdx.OnActionListener() {
                    @Override
                    public void onPickedIdx(String idx) {
                        mDialog.dismiss();
                        EventBus.getDefault().post(new BdbBusMessage("api_albums_save", null, null, null, null, idx));
                    }
                });

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                mDialog = builder.setView(w)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setNeutralButton("ninguna", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                EventBus.getDefault().post(new BdbBusMessage("api_albums_save", null, null, null, null, "none"));
                            }
                        })
                        .setPositiveButton("automatica", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                EventBus.getDefault().post(new BdbBusMessage("api_albums_save", null, null, null, null, "auto"));
                            }
                        })
                        .show();
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Posted after super.onResume has registered this fragment with the bus, so onEvent also
        // receives this request: it clears the list and starts progress before the reply arrives.
        EventBus.getDefault().post(new BdbBusMessage("api_albums_list", null));
    }

    @Override
    public void onEvent(BdbBusMessage message) {
        super.onEvent(message);

        // Outgoing requests and their _done replies arrive on the same handler. Each request case
        // starts progress and each _done case stops it.
        switch (message.name) {
            case "api_albums_list":
            case "api_albums_add":
            case "api_albums_save":

                // Every albums request, including the fragment's own, empties the list until the
                // next api_albums_list_done refills it.
                mAdapter.clear();

                startProgress();
                break;
            case "api_albums_list_done":

                stopProgress();

                // The reply's first argument is the album data. setItems rebuilds the grouped
                // rows, and the three header images load from each icon's ldef path made absolute
                // by absUrl.
                EpiAlbumsList.Data data = (EpiAlbumsList.Data) message.args[0];
                mAdapter.setItems(data.images);

                ImageLoader.getInstance().displayImage(BklConnection.get().absUrl(data.image_thumb.icon.ldef), mHolder.thumb);
                ImageLoader.getInstance().displayImage(BklConnection.get().absUrl(data.image_background.icon.ldef), mHolder.background);
                ImageLoader.getInstance().displayImage(BklConnection.get().absUrl(data.image_noxxx.icon.ldef), mHolder.noxxx);

                break;
            case "api_albums_add_done":

                stopProgress();

                App.get().showToast("Foto añadida");

                // After an add completes, the list is requested again so the rows show the
                // server's state. That request passes through the first case and clears the list
                // again.
                EventBus.getDefault().post(new BdbBusMessage("api_albums_list", null));
                break;
            case "api_albums_save_done":

                stopProgress();

                App.get().showToast("Cambios guardados");

                // Save follows the same pattern as add: a toast, then a fresh list request that
                // reloads the rows.
                EventBus.getDefault().post(new BdbBusMessage("api_albums_list", null));
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.fragment_albums, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_add:

                Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // Started on the activity with request code 200, so the picked image is delivered
                // to the activity's onActivityResult, not this fragment's.
                getActivity().startActivityForResult(pick, 200);

                break;
            case R.id.action_save:
                // Sends every real image from the list, with local edits such as album moves,
                // member flags and delete marks, in the third slot. The three header-image slots
                // stay null.
                EventBus.getDefault().post(new BdbBusMessage("api_albums_save", null, mAdapter.getImagesSave(), null, null, null));
                break;
            case R.id.action_refresh:
                EventBus.getDefault().post(new BdbBusMessage("api_albums_list", null));
                break;
        }

        return false;
    }

    /**
     * Views of the list header only; rows use Adapter.Holder.
     */
    private class Holder {
        public ListView images;
        public LinearLayout header;
        public TextView thumb_label;
        public TextView background_label;
        public TextView noxxx_label;
        public ImageView thumb;
        public ImageView background;
        public ImageView noxxx;
    }

    /**
     * mItems is a flat list in which each album starts with a marker row whose idx is null.
     * getView draws those markers as album headers and every other entry as an image row.
     */
    public class Adapter extends BaseAdapter {

        private Context mContext;
        private ArrayList<BklImage> mItems;

        private HashMap<String, String> mSpecials;

        public Adapter(Context c) {
            mContext = c;
            mItems = new ArrayList<>();

            mSpecials = new HashMap<>();
        }

        /**
         * Skips the marker rows and wraps each image with BklImage.newSave, keeping list order, so
         * images come out grouped by album.
         */
        public ArrayList<BklImage> getImagesSave() {

            ArrayList<BklImage> images = new ArrayList<>();

            for (BklImage i : mItems) {
                if (i.idx != null) {
                    images.add(BklImage.newSave(i));
                }
            }

            return images;
        }

        /**
         * Level 1 images are always offered and level 0 only when only_soft is false; any other
         * level is never offered. Example: levels [0, 1, 2] give two images with false and one
         * with true.
         */
        public ArrayList<BklImage> getImagesPick(boolean only_soft) {

            ArrayList<BklImage> images = new ArrayList<>();

            for (BklImage i : mItems) {
                if (i.idx != null) {

                    if ((i.level == 0) && (!only_soft)) {
                        images.add(BklImage.newPick(i));
                    }

                    if (i.level == 1) {
                        images.add(BklImage.newPick(i));
                    }
                }
            }

            return images;
        }

        /**
         * Falls back to "auto" when no idx has been stored under name.
         */
        public String getSpecial(String name) {

            String idx = mSpecials.get(name);
            if (idx == null) {
                idx = "auto";
            }

            return idx;
        }

        public void setSpecial(String name, String idx) {
            mSpecials.put(name, idx);
        }

        /**
         * Calls notify through the outer mAdapter field, which holds this same adapter instance.
         */
        public void clear() {
            mItems.clear();
            mAdapter.notifyDataSetChanged();
        }

        /**
         * Always emits a marker for albums 0, 1 and 2, each followed by that album's images in
         * their input order. Images with a null idx or an album outside 0 to 2 are dropped.
         * Example: images A (album 1), B (album 0), C (album 1) give [marker0, B, marker1, A, C,
         * marker2]. Empty input gives three marker rows.
         */
        public void setItems(ArrayList<BklImage> items) {

            mItems.clear();

            for (int i = 0; i <= 2; i++) {

                mItems.add(BklImage.newEmpty(i));

                for (BklImage ii : items) {
                    if (ii.album == i) {
                        if (ii.idx != null) {
                            mItems.add(ii);
                        }
                    }
                }
            }

            mAdapter.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public BklImage getItem(int n) {
            return mItems.get(n);
        }

        @Override
        public long getItemId(int n) {
            return n;
        }

        @Override
        public View getView(final int n, View cv, ViewGroup g) {

            Holder h;

            // Rows are recycled: a new row is inflated only when there is no convertView, and its
            // found views are cached in the tag.
            if (cv == null) {

                cv = LayoutInflater.from(mContext).inflate(R.layout.fragment_albums_item, g, false);

                h = new Holder();

                h.header = (TextView) cv.findViewById(R.id.header);
                h.item = (LinearLayout) cv.findViewById(R.id.item);
                h.image = (ImageView) cv.findViewById(R.id.image);
                h.members = (TextView) cv.findViewById(R.id.members);
                h.level = (TextView) cv.findViewById(R.id.level);
                h.vdisp = (TextView) cv.findViewById(R.id.vdisp);
                h.menu = (ImageView) cv.findViewById(R.id.menu);

                h.thumb = (TextView) cv.findViewById(R.id.thumb);
                h.background = (TextView) cv.findViewById(R.id.background);
                h.noxxx = (TextView) cv.findViewById(R.id.noxxx);

                cv.setTag(h);

            } else {

                h = (Holder) cv.getTag();
            }

            BklImage d = getItem(n);

            // A recycled row may have been either kind before, so both the header and the item
            // visibility are set on every bind.
            h.header.setVisibility((d.idx == null) ? View.VISIBLE : View.GONE);
            h.item.setVisibility((d.idx != null) ? View.VISIBLE : View.GONE);

            if (d.idx == null) {
                h.header.setText(I18n.get().getString("my_images__album", d.album));
            }
            if (d.idx != null) {

                // Delete is only a local mark shown in red; the row stays in the list and is sent
                // with the save action.
                h.item.setBackgroundResource((d.deleted == 1) ? R.color.red : R.color.black);
                // Clears the recycled row's old picture before the asynchronous load so it does
                // not flash the previous image.
                h.image.setImageResource(0);
                ImageLoader.getInstance().displayImage(BklConnection.get().absUrl(d.icon.ldef), h.image);

                h.vdisp.setText(I18n.get().getString("my_images__image_vdisp", d.vdisp));
                // Only vdisp values 0, 1 and 2 set a background; any other value leaves whatever
                // background the recycled row had.
                if (d.vdisp == 0) {
                    h.vdisp.setBackgroundResource(R.drawable.image_tag_vdisp_valid);
                }
                if (d.vdisp == 1) {
                    h.vdisp.setBackgroundResource(R.drawable.image_tag_vdisp_pending);
                }
                if (d.vdisp == 2) {
                    h.vdisp.setBackgroundResource(R.drawable.image_tag_vdisp_denied);
                }

                h.level.setText(I18n.get().getString("profile__porn_level", d.level));
                // Level 1 gets the soft tag and any other level, 0 included, gets the hard tag.
                h.level.setBackgroundResource((d.level == 1) ? R.drawable.image_tag_level_soft : R.drawable.image_tag_level_hard);

                h.members.setVisibility((d.members == 1) ? View.VISIBLE : View.GONE);
                h.members.setText(I18n.get().getString("profile__members_only", d.members));

                // The position is stored on the view and read back at click time, so a recycled
                // row opens the menu for the item it currently shows.
                h.menu.setTag(n);
                h.menu.setOnClickListener(new View.OnClickListener() {
                    private ActionMenu mMenu;

                    @Override
                    public void onClick(View view) {

                        final int position = (int) view.getTag();
                        final BklImage item = getItem(position);

                        mMenu = new ActionMenu();
                        // Adds one "move" entry for each album other than the item's current one.
                        // album is compared with equals against the boxed loop index.
                        for (int i = 0; i <= 2; i++) {
                            if (!item.album.equals(i)) {
                                mMenu.add("move", i, I18n.get().getPhrase("##my_images__menu_album_move##0## ##my_images__album##" + i + "## ##my_images__menu_album_move##1##"));
                            }
                        }

                        // The members and delete entries are always added last, and their labels
                        // reflect the current flag values.
                        mMenu.add("members", 0, I18n.get().getString("my_images__menu_set_members", item.members));
                        mMenu.add("delete", 0, I18n.get().getString("my_images__menu_delete", item.deleted));

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder
								.setItems(mMenu.labels, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface d, int n) {

                                        BklImage item = getItem(position);

                                        switch (mMenu.actions[n]) {
                                            case "move":
                                                // The item's album is changed, then the rows are
                                                // rebuilt from a clone. setItems clears mItems
                                                // before reading its argument, so passing mItems
                                                // itself would leave the list empty. The old marker
                                                // rows in the clone have a null idx and are dropped,
                                                // and fresh markers are added. Example: [m0, A, m1,
                                                // B, m2] with A moved to album 1 becomes [m0, m1, A,
                                                // B, m2].
                                                item.album = mMenu.params[n];
                                                setItems((ArrayList) mItems.clone());
                                                notifyDataSetChanged();
                                                break;
                                            case "members":
                                                // A value of 1 becomes 0 and any other value becomes
                                                // 1.
                                                item.members = (item.members == 1) ? 0 : 1;
                                                notifyDataSetChanged();
                                                break;
                                            case "background":
                                                // Sets 1 on the chosen item and on any row with the
                                                // same idx, and 0 on all others. Marker rows have a
                                                // null idx, so equals is false for them and they get
                                                // 0.
                                                for (BklImage i : mItems) {
                                                    i.background = (item.idx.equals(i.idx)) ? (1) : (0);
                                                }

                                                notifyDataSetChanged();
                                                break;
                                            case "noxxx":
                                                for (BklImage i : mItems) {
                                                    i.noxxx = (item.idx.equals(i.idx)) ? (1) : (0);
                                                }

                                                notifyDataSetChanged();
                                                break;
                                            case "thumb":
                                                for (BklImage i : mItems) {
                                                    i.thumb = (item.idx.equals(i.idx)) ? (1) : (0);
                                                }

                                                notifyDataSetChanged();
                                                break;
                                            case "delete":
                                                // Toggles the local delete mark; like the members
                                                // flag, it only reaches the server through the save
                                                // action.
                                                item.deleted = (item.deleted == 1) ? 0 : 1;
                                                notifyDataSetChanged();
                                                break;
                                        }
                                    }
                                })
								.create()
								.show();
                    }
                });
            }

            return cv;
        }

        public class Holder {
            public TextView header;

            public LinearLayout item;
            public ImageView image;

            public TextView members;
            public TextView level;
            public TextView vdisp;

            public TextView thumb;
            public TextView background;
            public TextView noxxx;

            public ImageView menu;
        }

        /**
         * Three parallel arrays that start out null. ArrayUtils.add returns a new array with the
         * element appended and builds a one-element array from null, so index k of each array
         * describes the same menu entry.
         */
        public class ActionMenu {
            public String actions[];
            public Integer params[];
            public String labels[];

            public void add(String action, Integer param, String label) {

                actions = ArrayUtils.add(actions, action);
                params = ArrayUtils.add(params, param);
                labels = ArrayUtils.add(labels, label);
            }
        }
    }
}
