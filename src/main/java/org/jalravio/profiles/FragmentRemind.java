/*
 * Shows a one-field email form and, on send, posts api_remind with a BklUser carrying only that
 * email. The form contents survive recreation as JSON under FORM_FIELDS and are parsed into the
 * private FormData. An error reply re-enables the button. Success loads index.php as the main
 * screen and shows a confirmation alert.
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

import org.jalravio.profiles.objects.BklUser;

public class FragmentRemind extends FragmentBase {

	private Form2 mForm;
	private LinearLayout vForm;
	private Button vRemind;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Actionbar
		this.setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Por defecto
		super.onCreateView(inflater, container, savedInstanceState);
		ViewGroup view = (ViewGroup)inflater.inflate(R.layout.fragment_remind, container, false);

		// Actionbar
		this.setSubtitle(I18n.get().getString("remind__title"));
		// Vistas
		vForm = (LinearLayout)view.findViewById(R.id.form);
		vRemind = (Button)view.findViewById(R.id.send);
		// Formulario
		mForm = new Form2(getActivity());
		FormData remind_user = new FormData();
		// Starts empty so the field has a non-null value when nothing was saved.
		remind_user.email = "";
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("FORM_FIELDS")) {
				Gson gson = new Gson();
				remind_user = gson.fromJson(savedInstanceState.getString("FORM_FIELDS"),
					FormData.class);
			}
		}
		mForm.addTextUserEmail("email", I18n.get().getString("profile__email_label"), remind_user.email);
		mForm.draw(vForm);
		// - Botones
		vRemind.setText(I18n.get().getString("remind__button_remind"));

		// Eventos
		vRemind.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Stays disabled until api_remind_error.
				vRemind.setEnabled(false);
				getImm().hideSoftInputFromWindow(v.getWindowToken(), 0);

				// Objeto
				Gson gson = new Gson();
				FormData form_data = gson.fromJson(mForm.getJson(), FormData.class);
				// Only email is set on the request object.
				BklUser remind_user = new BklUser();
				remind_user.email = form_data.email;
				EventBus.getDefault().post(new BdbBusMessage("api_remind", null, remind_user));

			}
		});

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("FORM_FIELDS", mForm.getJson());
	}
	@Override
	public void onEvent(BdbBusMessage event) {
		super.onEvent(event);
		switch (event.name) {
			case "api_remind_error":
				vRemind.setEnabled(true);
				break;
			case "api_remind_done":
				// Pantalla principal de invitado
				ActivityMain activity = (ActivityMain) getActivity();
				activity.loadFeature(Uri.parse("index.php"), true, false);
				// Alerta
				showAlert(I18n.get().getString("remind__intro_ok"));
				break;
		}
	}

	/**
	 * Mirrors the form's JSON shape so Gson can read the email key from Form2.getJson().
	 */
	private class FormData{
		public String email;
	}
}
