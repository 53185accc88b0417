/*
 * Lists the offers the current user proposes. onCreateView creates an empty list, passes the same
 * instance to the adapter and posts "api_offers_owner". The "api_offers_owner_done" reply appends
 * data.owner_offers to that list and notifies the adapter. Tapping a row loads the "offer_load"
 * feature with the offer's id as the offer_id query parameter.
 */
package org.jalravio.profiles;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrotec.tools.objects.BdbBusMessage;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.jalravio.profiles.api.EpiOffersOwner;
import org.jalravio.profiles.objects.BklOffer;

public class FragmentOffersOwner extends FragmentBase {

    AdapterOffers mAdapter;
    ArrayList<BklOffer> mOffers;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_offers_owner, null);
        setSubtitle("ofertas que propongo");

        // This instance is shared with the adapter by reference, so additions in onEvent appear in
        // the list without copying.
        mOffers = new ArrayList<>();

        mAdapter = new AdapterOffers(getActivity(), mOffers);

        ListView offers = (ListView) view.findViewById(R.id.offers);
        offers.setAdapter(mAdapter);

        // The request is posted each time the view is created, not on resume.
        EventBus.getDefault().post(new BdbBusMessage("api_offers_owner", null));


        return view;
    }

    @Override
    public void onEvent(BdbBusMessage event) {
        super.onEvent(event);
        switch (event.name) {
            case "api_offers_owner_done":
                EpiOffersOwner.Data data = (EpiOffersOwner.Data) event.args[0];
                // Appends to the list the adapter holds; the notify call below redraws the rows.
                mOffers.addAll(data.owner_offers);
                mAdapter.notifyDataSetChanged();
                break;
        }
    }


    public class AdapterOffers extends BaseAdapter {

        public ArrayList<BklOffer> mOffers;
        private final Context mContext;

        public AdapterOffers(Context context, ArrayList<BklOffer> offers) {
            mContext = context;
            mOffers = offers;
        }

        @Override
        public int getCount() {
            // A null list is treated as zero rows.
            return mOffers == null ? 0 : mOffers.size();
        }

        @Override
        public BklOffer getItem(int position) {
            return mOffers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            HolderOffer holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_offer, parent, false);
                holder = new HolderOffer();
                holder.image = (ImageView) convertView.findViewById(R.id.image);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.details = (TextView) convertView.findViewById(R.id.details);
                convertView.setTag(holder);
            }
            else
                holder = (HolderOffer) convertView.getTag();
            // Declared final so the click listener below can capture it.
            final BklOffer offer = getItem(position);

            ImageLoader.getInstance().displayImage(BklConnection.get().absUrl(offer.image), holder.image);
            holder.title.setText(offer.title);
            holder.details.setText(offer.details);

            // Set on every bind, which replaces the listener a recycled row had for an earlier
            // offer. The click builds "offer_load?offer_id=<_id>" and casts the activity to
            // ActivityMain.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ActivityMain) getActivity()).loadFeature(Uri.parse("offer_load").buildUpon().appendQueryParameter("offer_id", offer._id).build(), true, false);
                }
            });

            return convertView;
        }
    }

    /**
     * Row views looked up once per inflated row and kept in its tag.
     */
    public class HolderOffer {
        public ImageView image;
        public TextView title;
        public TextView test;
        public TextView details;
    }
}
