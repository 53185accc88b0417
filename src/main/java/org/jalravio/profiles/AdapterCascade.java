/*
 * Maps grid positions onto users interleaved with cascade adverts. Positions come in blocks of
 * ADVERT_EVERY + 1, the last slot of each full block is an advert, and a footer cell closes the
 * list. addUser drops repeated ids and sortUsers reorders by rank. getType, getItem and getView
 * all derive from the same position arithmetic, which reads the adverts from App on each call.
 */
package org.jalravio.profiles;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.jalravio.profiles.objects.BklAdvert;
import org.jalravio.profiles.objects.BklUser;

/**
 * The cells of the profiles grid: the users, one cascade advert after every ADVERT_EVERY users,
 * and a footer cell last that loads the next page. With no users it holds the footer alone.
 */
public class AdapterCascade extends BaseAdapter {

    private static final int ADVERT_EVERY = 10;

    private Context mContext;
    private ArrayList<BklUser> mUsers = new ArrayList<>();

    public AdapterCascade(Context context) {
        mContext = context;
    }

    public void clear() {
        mUsers.clear();
    }

    /**
     * A user that several lists bring is shown once.
     */
    public void addUser(BklUser user) {
        for (BklUser known : mUsers)
            if (known.id.equals(user.id))
                return;
        mUsers.add(user);
    }

    /**
     * Favourites and users with unread messages come first; the others keep the server's order.
     */
    public void sortUsers() {
        Collections.sort(mUsers, new Comparator<BklUser>() {
            @Override
            public int compare(BklUser a, BklUser b) {
                // Ranks are only 0 or 1, so the difference cannot overflow. Collections.sort is
                // stable, so users of equal rank keep their order.
                return rank(a) - rank(b);
            }
        });
    }

    private int rank(BklUser user) {
        // A smiley_to of 4 or any unread count ranks 0; everything else ranks 1.
        return user.smiley_to == 4 || App.get().BklMessaging.getUserUnreadsCount(user.id) > 0 ? 0 : 1;
    }

    private int getAdvertsCount() {
        // One advert per full block of ADVERT_EVERY users, and none while the app has no adverts:
        // 25 users give 2 adverts, 9 users give none.
        return App.get().BklAdverts.getAdverts().isEmpty() ? 0 : mUsers.size() / ADVERT_EVERY;
    }

    private BklAdvert getAdvert(int position) {
        // Slot ADVERT_EVERY of a block is an advert only while the block index is below the advert
        // count. With 25 users and adverts, positions 10 and 21 qualify. The modulo below cycles
        // the adverts when blocks outnumber them.
        if (position % (ADVERT_EVERY + 1) != ADVERT_EVERY || position / (ADVERT_EVERY + 1) >= getAdvertsCount())
            return null;
        ArrayList<BklAdvert> adverts = App.get().BklAdverts.getAdverts();
        return adverts.get(position / (ADVERT_EVERY + 1) % adverts.size());
    }

    private BklUser getUser(int position) {
        // Skips one advert slot per earlier block: position 26 is block 2, slot 4, so it maps to
        // user 2 * 10 + 4 = 24.
        return mUsers.get(position / (ADVERT_EVERY + 1) * ADVERT_EVERY + position % (ADVERT_EVERY + 1));
    }

    public String getType(int position) {
        // With 25 users and adverts, getCount is 28, so position 27 is the footer.
        if (position == getCount() - 1)
            return "footer";
        return getAdvert(position) != null ? "advert" : "profile";
    }

    @Override
    public int getCount() {
        return mUsers.size() + getAdvertsCount() + 1;
    }

    @Override
    public Object getItem(int position) {
        switch (getType(position)) {
            case "advert":
                return getAdvert(position).id;
            case "profile":
                return getUser(position).id;
        }
        // The footer has no item, so it yields null.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // The footer is type 1; adverts and profiles share type 0 because they use the same
        // layout.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getType(position).equals("footer") ? 1 : 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getType(position).equals("footer"))
            return convertView != null ? convertView : LayoutInflater.from(mContext).inflate(R.layout.item_cascade_footer, parent, false);

        View view = convertView != null ? convertView : LayoutInflater.from(mContext).inflate(R.layout.item_cascade, parent, false);
        ImageView image = (ImageView) view.findViewById(R.id.image);
        TextView nick = (TextView) view.findViewById(R.id.nick);
        BklAdvert advert = getAdvert(position);
        if (advert != null) {
            ImageLoader.getInstance().displayImage(BklConnection.get().absUrl(advert.image), image);
            nick.setText(advert.title);
        } else {
            BklUser user = getUser(position);
            ImageLoader.getInstance().displayImage(BklConnection.get().absUrl(user.thumb.ldef), image);
            nick.setText(user.nick);
        }
        return view;
    }
}
