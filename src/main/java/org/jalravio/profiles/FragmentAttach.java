/*
 * Shows a grid of images that can be selected for attaching to a message, and lets the user add
 * one from the gallery. On resume it posts local_attach on the EventBus and fills the grid from
 * the list in the local_attach_done reply; local_upload_done triggers the same reload. Tapping a
 * cell flips its selection. The send button collects the idx of each selected image, clears those
 * selections, posts them as local_message_send and opens profile_messages.php.
 */
package org.jalravio.profiles;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.cyrotec.tools.objects.BdbBusMessage;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.jalravio.profiles.objects.BklImage;

public class FragmentAttach extends FragmentBase {

    /**
     * Both are assigned in onCreateView; event handlers use mAdapter only after onResume has
     * registered the fragment.
     */
    public Adapter mAdapter;
    public GridView mGrid;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.fragment_attach, null);

        setSubtitle("adjuntar fotos");

        mAdapter = new Adapter(v.getContext());

        mGrid = (GridView) v.findViewById(R.id.images);
        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Selection is kept on the BklImage itself, so it survives row recycling; the
                // notify redraws the border.
                mAdapter.getItem(position).toggleSelected();
                mAdapter.notifyDataSetChanged();
            }
        });
        mGrid.setAdapter(mAdapter);

        Button send = (Button) v.findViewById(R.id.send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ArrayList<String> attachs = new ArrayList<>();
                // Each selected image is deselected as it is collected, so the grid shows no
                // selection when it is next displayed.
                for (int i = 0; i < mAdapter.getCount(); i++) {
                    if (mAdapter.getItem(i).isSelected()) {
                        attachs.add(mAdapter.getItem(i).idx);
                        mAdapter.getItem(i).toggleSelected();
                    }
                }

                // With nothing selected no message is posted, but the switch to the messages
                // screen below still happens.
                if (attachs.size() > 0) {
                    EventBus.getDefault().post(new BdbBusMessage("local_message_send", null, null, attachs, null));
                }

                ((ActivityProfile) getActivity()).loadFeature(Uri.parse("profile_messages.php"), false, false);
            }
        });

        Button add = (Button) v.findViewById(R.id.add);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // The request code 200 result goes to the activity's onActivityResult, not to this
                // fragment.
                getActivity().startActivityForResult(pick, 200);
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Posted after super.onResume has registered with the bus. This fragment has no case for
        // local_attach itself and waits for local_attach_done.
        EventBus.getDefault().post(new BdbBusMessage("local_attach", null));
    }

    @Override
    public void onEvent(BdbBusMessage message) {
        super.onEvent(message);

        switch (message.name) {
            case "local_attach_done":

                // The first argument is cast unchecked to the image list, then copied into the
                // adapter's own list in place.
                ArrayList<BklImage> attachs = (ArrayList) message.args[0];

                mAdapter.getItems().clear();
                mAdapter.getItems().addAll(attachs);
                mAdapter.notifyDataSetChanged();

                break;
            case "local_upload_done":
                EventBus.getDefault().post(new BdbBusMessage("local_attach", null));
                break;
        }
    }

    public class Adapter extends BaseAdapter {

        private Context mContext;
        private ArrayList<BklImage> mItems;

        public Adapter(Context c) {

            mContext = c;
            mItems = new ArrayList<>();
        }

        /**
         * Returns the adapter's live list, not a copy, so callers change the grid contents through
         * it and must call notifyDataSetChanged afterwards.
         */
        public ArrayList<BklImage> getItems() {
            return mItems;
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

            if (cv == null) {

                cv = LayoutInflater.from(mContext).inflate(R.layout.item_attach, g, false);

                h = new Holder();

                h.avatar = (ImageView) cv.findViewById(R.id.avatar);
                h.border = (ImageView) cv.findViewById(R.id.border);

                cv.setTag(h);

            } else {

                h = (Holder) cv.getTag();
            }

            BklImage d = getItem(n);

            ImageLoader.getInstance().displayImage(BklConnection.get().absUrl(d.icon.ldef), h.avatar);
            // Resource 0 clears the border for unselected cells; without it a recycled cell could
            // keep a previous cell's border.
            h.border.setImageResource(d.isSelected() ? R.drawable.attach_border : 0);

            return cv;
        }

        public class Holder {
            public ImageView avatar;
            public ImageView border;
        }
    }
}
