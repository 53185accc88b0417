/*
 * Shows a form with nick and activation code fields and posts an "api_activate" bus message with
 * the entered values. Fields start empty, take values from the fragment's Uri query parameters,
 * and after recreation take the form JSON saved in onSaveInstanceState instead. The button stays
 * disabled while a request is pending. On "api_activate_done" it logs into the activated account
 * if it is stored; otherwise it opens the accounts login feature.
 */
package org.jalravio.profiles;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.cyrotec.tools.forms2.Form2;
import com.cyrotec.tools.i18n.I18n;
import com.cyrotec.tools.objects.BdbBusMessage;
import com.google.gson.Gson;

import de.greenrobot.event.EventBus;

import org.jalravio.profiles.api.EpiActivate;
import org.jalravio.profiles.objects.BklAccount;
import org.jalravio.profiles.objects.BklRegister;

public class FragmentActivate extends FragmentBase {

    private Form2 mForm;
    private LinearLayout vForm;
    private Button vActivate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_activate, container, false);

        // Titulo
        setSubtitle(I18n.get().getString("activate__title"));

        vForm = (LinearLayout) rootView.findViewById(R.id.form);
        vActivate = (Button) rootView.findViewById(R.id.activate);

        mForm = new Form2(getActivity());

        // Valores por defecto
        BklRegister activate_user = new BklRegister();

        // Asignar valores recibidos
        // Por deeplink
        activate_user.nick = (this.getUri().getQueryParameter("nick") != null) ? this.getUri().getQueryParameter("nick") : "";
        // A missing parameter gives an empty string instead of null; for example "?nick=abc" gives
        // nick "abc" and code "".
        activate_user.code = (this.getUri().getQueryParameter("code") != null) ? this.getUri().getQueryParameter("code") : "";

        // Por bundle state
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("FORM_FIELDS")) {
                // Saved state replaces the whole object, so on recreation the fields show what the
                // user typed rather than the link's values.
                activate_user = new Gson().fromJson(savedInstanceState.getString("FORM_FIELDS"), BklRegister.class);
            }
        }

        // nick
        mForm.addTextUserEmail("nick", I18n.get().getString("profile__nick_label"), activate_user.nick);
        // code
        mForm.addTextUserEmail("code", I18n.get().getString("profile__activation_code_label"), activate_user.code);

        // Dibujar form
        mForm.draw(vForm);

        // Boton de activernos
        vActivate.setText(I18n.get().getString("activate__button_activate"));
        vActivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button blocks repeated submissions until an error reply re-enables
                // it.
                vActivate.setEnabled(false);
                getImm().hideSoftInputFromWindow(v.getWindowToken(), 0);
                // The form JSON is keyed by the names passed to addTextUserEmail, so "nick" and
                // "code" must match BklRegister's field names for Gson to fill them.
                BklRegister activate_user = new Gson().fromJson(mForm.getJson(), BklRegister.class);

                EventBus.getDefault().post(new BdbBusMessage("api_activate", null, activate_user));
            }
        });

        return rootView;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The current field values are saved as JSON under the key read back in onCreateView.
        outState.putString("FORM_FIELDS", mForm.getJson());
    }
    
	@Override
    public void onEvent(BdbBusMessage message) {
        super.onEvent(message);

        switch (message.name) {
            case "api_activate_done":
                // The done message is expected to carry the activation result as its first
                // argument.
                EpiActivate.Data activate_data = (EpiActivate.Data)  message.args[0];

                // Only an account already stored under the activated user's id can be logged into
                // directly.
                BklAccount account = App.get().BklAccounts.getAccount(activate_data.activated_user.id);
                if (account != null) {
                    EventBus.getDefault().post(new BdbBusMessage("api_login", null, account));

                } else {
                    // Ir a lista de cuentas
                    ActivityMain main = (ActivityMain) getActivity();
                    main.loadFeature(Uri.parse("login_accounts.php"), false, true);
                }
                break;

            case "api_activate_error":
                // Reactivar el boton
                vActivate.setEnabled(true);
                break;

            default:
                break;
        }
    }

}
