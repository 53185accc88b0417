/*
 * Lists the stored accounts and lets the user add, log into, activate, remove or recover one. The
 * adapter reads the count and each item straight from App.get().BklAccounts on every call, so the
 * list shows whatever that shared collection holds at draw time. Taps and menu choices post
 * BdbBusMessage events ("api_login", "api_remind") with the chosen account, or open another
 * feature through ActivityMain.loadFeature. Replies arrive through onEvent: "api_remind_done"
 * sends the user to the index feature and shows a confirmation alert.
 */
package org.jalravio.profiles;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrotec.tools.i18n.I18n;
import com.cyrotec.tools.objects.BdbBusMessage;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.jalravio.profiles.objects.BklAccount;
import org.jalravio.profiles.objects.BklUser;

public class FragmentAccounts extends FragmentBase {

    private ListView mListView;
    private Adapter mAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu is never called, so the accounts menu
        // resource would not be inflated.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_accounts, null);

        // Titulo
        setSubtitle(I18n.get().getString("accounts__title"));

        mListView = (ListView) rootView.findViewById(R.id.accounts);

        // The adapter keeps the activity as its context and later inflates each row from it.
        mAdapter = new Adapter(getActivity());
        mListView.setAdapter(mAdapter);

        Button add = (Button) rootView.findViewById(R.id.add);
        add.setText(I18n.get().getString("accounts__button_add"));
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityMain main = (ActivityMain) getActivity();
                // The add button does not build an account here; it opens the login feature, which
                // is expected to put new accounts into the shared collection.
                main.loadFeature(Uri.parse("login.php"), true, false);
            }
        });
        return rootView;
	}

    @Override
    public void onResume() {
        super.onResume();
    }

	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	    inflater.inflate(R.menu.fragment_accounts, menu);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only a default branch exists, so every item falls through to the base class handling.
        switch (item.getItemId()) {
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onEvent(BdbBusMessage message) {
        // The base class gets the message first; only the names matched below get extra handling
        // here.
        super.onEvent(message);

        switch (message.name) {
            case "api_remind_done":
                // Navegar a inicio
                ActivityMain main = (ActivityMain) getActivity();
                // Navigation comes before the alert, so the dialog stays on screen above the index
                // feature.
                main.loadFeature(Uri.parse("index.php"), true, false);
                // Mostrar alert
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog
                        .setMessage(I18n.get().getString("remind__intro_ok"))
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                break;
            default:
                break;
        }
    }

    /**
     * Rows are backed by the app-wide account collection rather than a list passed in, so any
     * change to that collection needs notifyDataSetChanged before it shows.
     */
    public class Adapter extends BaseAdapter {
        private Context mContext;
        private ArrayList<BklAccount> mItems;

        public Adapter(Context context) {
            this.mContext = context;
        }

        @Override
        public int getCount() {
            // The size is read on every call, so after a removal the count drops as soon as the
            // list asks again.
            return App.get().BklAccounts.size();
        }

        @Override
        public BklAccount getItem(int position) {
            return App.get().BklAccounts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids shift when an earlier account is removed.
            return position;
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            Holder holder;
            // A new row is inflated only when none is recycled; its child views are cached in a
            // Holder stored as the tag, so reused rows skip the findViewById lookups.
            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(mContext);
                row = inflater.inflate(R.layout.item_account, parent, false);
                holder = new Holder();

                holder.nick = (TextView) row.findViewById(R.id.nick);

                holder.avatar = (ImageView) row.findViewById(R.id.avatar);
                holder.menu = (ImageButton) row.findViewById(R.id.menu);

                row.setTag(holder);
            } else {
                holder = (Holder) row.getTag();
            }

            // This is final so the click listeners below can capture the account bound to this
            // position.
            final BklAccount item = getItem(position);

            // Poner avatar
            ImageLoader.getInstance().displayImage(
                    BklConnection.get().absUrl(item.avatar),
                    holder.avatar
            );

            // For example, a nick of "abc" is shown as "@abc".
            holder.nick.setText("@" + item.nick);

            // Listeners are replaced on every bind because recycled rows would otherwise act on
            // the account they showed before.
            holder.menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog reports the index of the tapped entry, and the switch below maps
                    // indexes 0 to 3 in this order, so the array and the cases must be reordered
                    // together.
                    CharSequence[] menu = {"conectar cuenta", "activar cuenta", "quitar cuenta", "recordar contraseña"};

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setItems(menu, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case 0:
                                        EventBus.getDefault().post(new BdbBusMessage("api_login", null, item));
                                        break;

                                    case 1:
                                        ActivityMain main = (ActivityMain) getActivity();
                                        // The nick goes in as a query parameter, which the
                                        // activation screen reads to prefill its form.
                                        main.loadFeature(Uri.parse("activate.php").buildUpon()
                                                .appendQueryParameter("nick", item.nick)
                                                .build(),
                                                true, true);
                                        break;

                                    case 2:
                                        AlertDialog.Builder confirmDialog = new AlertDialog.Builder(getActivity());
                                        // Removal waits for a confirmation dialog; "No" and
                                        // cancelling both leave the account untouched.
                                        confirmDialog.setMessage("¿Quitar cuenta?").setCancelable(true).setNegativeButton("No", new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface arg0, int arg1)
                                            {
                                                // No borrar
                                            }
                                        })
                                        .setPositiveButton("Si", new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface arg0, int arg1)
                                            {
                                                // Borrar
                                                App.get().BklAccounts.delAccount(item.id);
                                                // This is the fragment's adapter field, which is
                                                // this adapter, so the list redraws with one row
                                                // fewer.
                                                mAdapter.notifyDataSetChanged();
                                            }
                                        }).show();
                                        break;

                                    case 3:
                                        BklUser remind_user = new BklUser();
                                        // Only the id is copied into the reminder request; no
                                        // other user fields are set.
                                        remind_user.id = item.id;

                                        EventBus.getDefault().post(new BdbBusMessage("api_remind", null, remind_user));
                                        break;
                                }
                            }
                        }
                    );

                    builder.create().show();
                }
            });

            // Tapping the row itself does the same as the first menu choice and posts a login for
            // this account.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new BdbBusMessage("api_login", null, item));
                }
            });


            return row;
        }

        public class Holder {
            public TextView nick;
            public ImageView avatar;
            public ImageButton menu;
        }
    }

}
