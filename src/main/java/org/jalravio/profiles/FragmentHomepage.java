/*
 * Shows a list of adverts pulled over the event bus, each row with an image, title, subtitle and a
 * publish line, and opens the advert's link in the browser when the row is tapped. onResume posts
 * api_homepage, and onEvent replaces the list contents from the api_homepage_done reply and
 * refreshes the adapter. The adapter reads straight from mItems, which onCreateView sets up before
 * any reply can be applied.
 */
package org.jalravio.profiles;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrotec.tools.dates.Dates;
import com.cyrotec.tools.i18n.I18n;
import com.cyrotec.tools.objects.BdbBusMessage;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.jalravio.profiles.api.EpiHomepage;
import org.jalravio.profiles.objects.BklAdvert;

public class FragmentHomepage extends FragmentBase
{
    @Override
    public void onCreate(Bundle pSavedInstanceState)
    {
        super.onCreate(pSavedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * mItems is the adapter's only data source. The adapter holds no copy, so every change must be
     * followed by notifyDataSetChanged.
     */
    private Adapter mAdapter;
    private ArrayList<BklAdvert> mItems;
    private ListView mListView;
    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState)
    {
        super.onCreateView(pInflater, pContainer, pSavedInstanceState);

        ViewGroup rootview = (ViewGroup) pInflater.inflate(R.layout.fragment_homepage, null);
        setSubtitle("el blog de sitio.example");

        // links
        mListView   = (ListView) rootview.findViewById(R.id.items);
        // Created empty here so getCount returns 0 until the first reply arrives.
        mItems      = new ArrayList<>();
        mAdapter    = new Adapter();
        mListView.setAdapter(mAdapter);

        return rootview;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Asks again on every resume, so the list is reloaded each time the screen comes back.
        EventBus.getDefault().post(new BdbBusMessage("api_homepage", null));
    }

    @Override
    public void onEvent(BdbBusMessage pMessage)
    {
        super.onEvent(pMessage);
        switch(pMessage.name)
        {
            case "api_homepage_done":
                EpiHomepage.Data data = (EpiHomepage.Data) pMessage.args[0];
                // Clearing before adding replaces the list instead of adding to it, so repeated
                // replies do not duplicate rows.
                mItems.clear();
                mItems.addAll(data.homepages);
                mAdapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }

    /**
     * Row views are reused through the convert view, and the Holder in the view's tag saves the
     * findViewById calls on reuse.
     */
    public class Adapter extends BaseAdapter
    {
        @Override
        public View getView(int pPosition, View pConvertView, ViewGroup pParent)
        {
            Holder holder;
            View view;
            if (pConvertView == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.item_homepage, pParent, false);
                holder = new Holder();
                holder.image    = (ImageView) view.findViewById(R.id.image);
                holder.publish  = (TextView) view.findViewById(R.id.publish);
                holder.title    = (TextView) view.findViewById(R.id.title);
                holder.subtitle = (TextView) view.findViewById(R.id.subtitle);
                view.setTag(holder);
            }
            else {
                view = pConvertView;
                holder = (Holder) view.getTag();
            }

            final BklAdvert item = getItem(pPosition);
            // The image path is turned into an absolute URL by BklConnection before loading.
            ImageLoader.getInstance().displayImage(BklConnection.get().absUrl(item.image), holder.image);
            holder.title.setText(item.title);
            holder.subtitle.setText(item.subtitle);

            // The publish line is the MySQL-format pubdate shown in the user's locale, then ", @"
            // and the publisher, so a publisher "ana" ends the line with ", @ana".
            holder.publish.setText(Dates.calendar_to_userdate(Dates.mysqldate_to_calendar(item.pubdate), I18n.get().getLocale())+", "+"@"+item.publisher);

            // A new listener is set each time the row is bound, so a recycled view opens the
            // advert it is showing now, not the one it first held.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View pSender) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(BklConnection.get().absUrl(item.redirect)));
                    startActivity(i);
                }
            });

            return view;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public BklAdvert getItem(int pPosition) {
            return mItems.get(pPosition);
        }

        @Override
        public long getItemId(int pPosition) {
            // Uses the position as the id, so ids are not stable across reloads.
            return pPosition;
        }

        public class Holder
        {
            public ImageView image;
            public TextView publish;
            public TextView title;
            public TextView subtitle;
        }
    }
}
