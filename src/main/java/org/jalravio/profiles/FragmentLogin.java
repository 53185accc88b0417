/*
 * Builds the login screen: a Form2 with nick and password fields, plus buttons to log in, recover
 * a password or register. A login tap disables the button, turns the form's JSON into a BklAccount
 * and posts it as api_login. The button is enabled again only when an api_login_error message
 * arrives. onSaveInstanceState stores the form as JSON under FORM_FIELDS, and onCreateView reads
 * it back so the typed values survive recreation, such as a rotation.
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

import org.jalravio.profiles.objects.BklAccount;

public class FragmentLogin extends FragmentBase
{
    @Override
    public void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * The form is rebuilt in each onCreateView and is read in onSaveInstanceState, so it must
     * exist before state is saved.
     */
    private Form2 mForm;
    private LinearLayout vForm;
    private Button  vLogin;
    private Button  vRemind;
    private Button  vRegister;
    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState)
    {
        super.onCreateView(pInflater, pContainer, pSavedInstanceState);

        ViewGroup rootview = (ViewGroup) pInflater.inflate(R.layout.fragment_login, pContainer, false);
        setSubtitle(I18n.get().getString("home__title_connect"));

        vForm     = (LinearLayout) rootview.findViewById(R.id.form);
        vLogin    = (Button) rootview.findViewById(R.id.login);
        vRemind   = (Button) rootview.findViewById(R.id.remind);
        vRegister = (Button) rootview.findViewById(R.id.register);

        mForm = new Form2(getActivity());
        // Starts with an empty account, so the fields are blank unless a saved FORM_FIELDS string
        // exists.
        BklAccount account = new BklAccount();
        // si se rotó se recuperan los campos del formulario
        if (pSavedInstanceState != null && pSavedInstanceState.containsKey("FORM_FIELDS")) {
            account = new Gson().fromJson(pSavedInstanceState.getString("FORM_FIELDS"), BklAccount.class);
        }
        // The field names nick and password must match the BklAccount members, because Gson maps
        // the form JSON back onto them by name.
        mForm.addTextUserEmail("nick", I18n.get().getString("home__nick_label"), account.nick);
        mForm.addPassword("password", I18n.get().getString("home__password_label"), account.password, true);
        mForm.draw(vForm);

        vLogin.setText(I18n.get().getString("home__button_login"));
        vLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View pSender) {
                // Disabling the button blocks repeated posts while a login is in flight. Only
                // api_login_error turns it back on.
                vLogin.setEnabled(false);
                getImm().hideSoftInputFromWindow(pSender.getWindowToken(), 0);
                // A fresh account is built from the current form values at tap time, not the one
                // used to fill the form.
                BklAccount account = new Gson().fromJson(mForm.getJson(), BklAccount.class);
                EventBus.getDefault().post(new BdbBusMessage("api_login", null, account));
            }
        });

        vRemind.setText(I18n.get().getString("home__link_remind"));
        vRemind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View pSender) {
                // Hides the keyboard before loadFeature opens remind.php. The register button
                // below does the same for register.php.
                getImm().hideSoftInputFromWindow(pSender.getWindowToken(), 0);
                ((ActivityMain)getActivity()).loadFeature(Uri.parse("remind.php"), true, false);
            }
        });

        vRegister.setText(I18n.get().getString("home__link_register"));
        vRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View pSender) {
                getImm().hideSoftInputFromWindow(pSender.getWindowToken(), 0);
                ((ActivityMain)getActivity()).loadFeature(Uri.parse("register.php"), true, false);
            }
        });

        return rootview;
    }

    @Override
    public void onSaveInstanceState(Bundle pOutState) {
        super.onSaveInstanceState(pOutState);
        // Saves whatever is typed, including the password, as the form JSON that onCreateView
        // reads back.
        pOutState.putString("FORM_FIELDS", mForm.getJson());
    }

    @Override
    public void onEvent(BdbBusMessage pMessage)
    {
        super.onEvent(pMessage);
        switch(pMessage.name)
        {
            // A failed login re-enables the button so the user can retry. Other message names are
            // left to the base class.
            case "api_login_error":
                vLogin.setEnabled(true);
                break;

            default:
                break;
        }
    }
}
