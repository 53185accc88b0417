/*
 * Shows a contact form with nick, email and message fields and sends it over the EventBus. The
 * fields start from the logged-in user's nick and email, or, after recreation, from the JSON that
 * onSaveInstanceState stored. A submit disables the button, hides the keyboard, turns the form's
 * JSON into FormData and posts "api_contact". An error reply enables the button again; a success
 * reply loads the main feature and shows a success alert.
 */
package org.jalravio.profiles;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotec.tools.forms2.Form2;
import com.cyrotec.tools.i18n.I18n;
import com.cyrotec.tools.objects.BdbBusMessage;
import com.google.gson.Gson;

import de.greenrobot.event.EventBus;

public class FragmentContact extends FragmentBase {

    private TextView        vIntro;
    private LinearLayout    vForm;
    private Button          vContact;
	private Form2           mForm;
	
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_contact, container, false);

        // elements
        setSubtitle(I18n.get().getString("contact__title"));
        vIntro   = (TextView)        rootView.findViewById(R.id.intro);
        vForm    = (LinearLayout)    rootView.findViewById(R.id.form);
        vContact = (Button)          rootView.findViewById(R.id.send);
        // content
        vIntro.setText(I18n.get().getString("contact__intro"));

        mForm = new Form2(getActivity());
		// Defaults: the connected user's nick and email, or empty strings when no user is set; the
		// message always starts empty.
		FormData data = new FormData();
			data.nick = (BklConnection.get().getUser() != null)? BklConnection.get().getUser().nick : "";
			data.email = (BklConnection.get().getUser() != null) ? BklConnection.get().getUser().email : "";
			data.text = "";
		// Saved state replaces all three defaults, so text typed before a recreation is shown
		// again.
		if (savedInstanceState != null && savedInstanceState.containsKey("FORM_FIELDS")) {
			data = new Gson().fromJson(savedInstanceState.getString("FORM_FIELDS"), FormData.class);
		}
		// Gson fills FormData by field name, so these keys are expected to match nick, email and
		// text.
		mForm.addTextUserEmail("nick", I18n.get().getString("contact__nick_label"), data.nick);
		mForm.addTextUserEmail("email", I18n.get().getString("contact__email_label"), data.email);
		mForm.addTextLarge("text", I18n.get().getString("contact__content_label"), data.text);
		mForm.draw(vForm);

        vContact.setText(I18n.get().getString("contact__button_submit"));
        vContact.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
				// The button stays disabled until an "api_contact_error" reply, which blocks
				// repeated sends of the same message.
				vContact.setEnabled(false);
                getImm().hideSoftInputFromWindow(v.getWindowToken(), 0);
				FormData data = new Gson().fromJson(mForm.getJson(), FormData.class);
                EventBus.getDefault().post(new BdbBusMessage("api_contact", null, data.nick, data.email, data.text));
            }
        });
        return rootView;
    }
	@Override public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// mForm is built in onCreateView; its JSON is what onCreateView reads back under
		// "FORM_FIELDS".
		savedInstanceState.putString("FORM_FIELDS", mForm.getJson());
	}
	@Override public void onEvent(BdbBusMessage event) {
		super.onEvent(event);
		switch (event.name) {
			case "api_contact_error" :
				// Enabled again so the user can retry with the form contents unchanged.
				vContact.setEnabled(true);
				break;
			case "api_contact_done" :
				// go to main and show the success message
				((ActivityMain) getActivity()).loadFeature(Uri.parse("index.php"), true, false);
				// The alert is shown after the switch to "index.php" has been started.
				showAlert(I18n.get().getString("contact__intro_success"));
				break;
		}
	}
	/** Fields of the contact form, read from and written to its JSON */
	private class FormData {
		public String nick;
		public String email;
		public String text;
	}
}
