/*
 * Looks up one user's claim of an offer and lets the operator redeem it or cancel the redemption.
 * The offer and user ids come from a "URI" Uri, taken from the fragment arguments or from saved
 * state, and are read on each resume. When both ids are present, "api_offer_user" is posted with a
 * null action to fetch the status. Its "api_offer_user_done" reply fills the holder views and
 * replaces the ids with the server's. The menu dialog posts the same event with action 1 or 0, and
 * the scan button starts a barcode scanner with request code 201 on the activity.
 */
package org.jalravio.profiles;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotec.tools.dates.Dates;
import com.cyrotec.tools.i18n.I18n;
import com.cyrotec.tools.objects.BdbBusMessage;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.jalravio.profiles.api.EpiOfferUser;

public class FragmentOfferScan extends FragmentBase {

    public Holder mHolder;
    public Uri mUri;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Keeps this instance across configuration changes, so fields such as mUri outlive the
        // activity being recreated.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_offer, null);
        setSubtitle("escanear flyer");

        // Restores the Uri saved in onSaveInstanceState; onResume replaces it whenever arguments
        // exist.
        if (savedInstanceState != null) {
            mUri = savedInstanceState.getParcelable("URI");
        }

        mHolder = new Holder();
        mHolder.user = (LinearLayout) view.findViewById(R.id.user);
        mHolder.avatar = (ImageView) view.findViewById(R.id.avatar);
        mHolder.image = (ImageView) view.findViewById(R.id.image);
        mHolder.title = (TextView) view.findViewById(R.id.title);
        mHolder.nick = (TextView) view.findViewById(R.id.nick);
        mHolder.infos = (TextView) view.findViewById(R.id.infos);
        mHolder.scan = (Button) view.findViewById(R.id.scan);
        mHolder.menu = (ImageButton) view.findViewById(R.id.menu);

        mHolder.scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A barcode scanner app reads the flyer; ActivityMain gets its code.
                getActivity().startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), 201);
            }
        });

        mHolder.menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item's position becomes "which": 0 "Canjear" sends action 1 and 1 "Cancelar
                // canje" sends action 0.
                final ArrayList<String> menu = new ArrayList<>();
                menu.add("Canjear");
                menu.add("Cancelar canje");
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setItems(menu.toArray(new CharSequence[menu.size()]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                // Same event as the status lookup, whose action is null; here the
                                // action argument is 1.
                                EventBus.getDefault().post(new BdbBusMessage("api_offer_user", null, mHolder.offer_id, mHolder.user_id, 1));
                                break;
                            case 1:
                                EventBus.getDefault().post(new BdbBusMessage("api_offer_user", null, mHolder.offer_id, mHolder.user_id, 0));
                                break;
                        }
                    }
                });
                builder.create().show();
            }
        });

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The current Uri is saved so that a recreated view can read it back in onCreateView.
        outState.putParcelable("URI", mUri);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        Bundle args = getArguments();
        // Arguments are checked on every resume, so they take priority over any Uri restored from
        // saved state.
        if (args != null)
            mUri = args.getParcelable("URI");
        // Example: a Uri with query "?offer_id=5&user_id=9" gives offer_id "5" and user_id "9". If
        // either parameter is missing, that id is null and no request is posted.
        mHolder.offer_id = mUri != null ? mUri.getQueryParameter("offer_id") : null;
        mHolder.user_id = mUri != null ? mUri.getQueryParameter("user_id") : null;
        if (mHolder.user_id != null && mHolder.offer_id != null)
            EventBus.getDefault().post(new BdbBusMessage("api_offer_user", null, mHolder.offer_id, mHolder.user_id, null));
        // The user panel stays hidden until a user id is known.
        refresh();
    }

    /**
     * Only shows or hides the user panel, depending on whether user_id is set.
     */
    public void refresh() {
        mHolder.user.setVisibility(mHolder.user_id == null ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onEvent(BdbBusMessage event) {
        super.onEvent(event);
        switch (event.name) {
            case "api_offer_user_done":
                EpiOfferUser.Data data = (EpiOfferUser.Data) event.args[0];
                // The ids are replaced with the server's values, so later menu actions use the
                // loaded claim.
                mHolder.offer_id = data.offer_user.offer_id;
                ImageLoader.getInstance().displayImage(BklConnection.get().absUrl(data.offer_user.offer.image), mHolder.image);
                mHolder.title.setText(data.offer_user.offer.title);
                mHolder.user_id = data.offer_user.user.id;
                ImageLoader.getInstance().displayImage(BklConnection.get().absUrl(data.offer_user.user.thumb.ldef), mHolder.avatar);
                mHolder.nick.setText("@" + data.offer_user.user.nick);
                // used == 0 shows "sin canjear"; any other value is treated as a unix time and
                // shown as a date in the current locale.
                mHolder.infos.setText(data.offer_user.used == 0 ? "sin canjear" : "canjeado el " + Dates.unixtime_to_userdate(data.offer_user.used, I18n.get().getLocale()));
                refresh();
                break;
        }
    }


    public class Holder {
        public LinearLayout user;
        public ImageView avatar;
        public ImageView image;
        public TextView title;
        public TextView nick;
        public TextView infos;
        public Button scan;
        public ImageButton menu;
        public String offer_id;
        public String user_id;
    }
}
