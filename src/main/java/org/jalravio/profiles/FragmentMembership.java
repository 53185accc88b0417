/*
 * Shows the user's membership level and lets them redeem a code, talking to the rest of the app
 * only through EventBus messages. Each resume posts "api_membership", and the
 * "api_membership_done" reply fills the membership text. The redeem button hides the keyboard and
 * posts "api_redeem" with the typed code. On "api_redeem_done" the field is cleared, the
 * membership is requested again and a success dialog is shown.
 */
package org.jalravio.profiles;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrotec.tools.dates.Dates;
import com.cyrotec.tools.i18n.I18n;
import com.cyrotec.tools.objects.BdbBusMessage;

import de.greenrobot.event.EventBus;

import org.jalravio.profiles.api.EpiMembership;

public class FragmentMembership extends FragmentBase {

    /**
     * Built in onCreateView; the redeem click listener and onEvent both reach the views through
     * it.
     */
    private Holder mHolder;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_membership2, null);
        setSubtitle(getString(R.string.menu_my_membership));

        mHolder = new Holder();
        mHolder.membership = (TextView) view.findViewById(R.id.membership);
        mHolder.redeem = (Button) view.findViewById(R.id.redeem);
        mHolder.code = (EditText) view.findViewById(R.id.code);

        mHolder.redeem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getImm().hideSoftInputFromWindow(v.getWindowToken(), 0);
                EventBus.getDefault().post(new BdbBusMessage("api_redeem", null, mHolder.code.getText().toString()));
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Posted on every resume, so the level is reloaded each time the screen comes back.
        EventBus.getDefault().post(new BdbBusMessage("api_membership", null));
    }

    @Override
    public void onEvent(BdbBusMessage event) {
        super.onEvent(event);
        switch (event.name) {
            case "api_membership_done":
                // args[0] is expected to be an EpiMembership.Data; any other type makes this cast
                // throw ClassCastException.
                EpiMembership.Data data = (EpiMembership.Data) event.args[0];
                // The expiry phrase is appended only when the level is above 0. Level 0 shows only
                // the "profile__member" text, while level 2 also shows data.membership.expire
                // formatted as a date in the current locale.
                mHolder.membership.setText(I18n.get().getString("profile__member", data.membership.level) + (data.membership.level > 0 ? " hasta el " + Dates.unixtime_to_userdate(data.membership.expire, I18n.get().getLocale()) : ""));
                break;
            case "api_redeem_done":
                mHolder.code.setText("");
                // Asks for the membership again so the shown level reflects the redeemed code.
                EventBus.getDefault().post(new BdbBusMessage("api_membership", null));
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
                dialog.setMessage(I18n.get().getString("my_membership__info_success")).setPositiveButton(android.R.string.ok, null).show();
                break;
        }
    }


    public class Holder {
        public TextView membership;
        public Button redeem;
        public EditText code;
    }
}
