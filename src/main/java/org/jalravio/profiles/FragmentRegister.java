/*
 * Shows a sign-up form built with Form2 (nick, password, email, birth date) and posts an
 * api_register bus message on submit. Entries survive recreation by saving the form JSON under
 * FORM_FIELDS and reading it back in onCreateView. Replies come through onEvent: an error
 * re-enables the button, and success shows an alert whose OK opens the activation feature for the
 * new nick.
 */
package org.jalravio.profiles;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.cyrotec.tools.forms2.Form2;
import com.cyrotec.tools.geo.Geo;
import com.cyrotec.tools.i18n.I18n;
import com.cyrotec.tools.objects.BdbBusMessage;
import com.google.gson.Gson;

import de.greenrobot.event.EventBus;

import org.jalravio.profiles.api.EpiRegister;
import org.jalravio.profiles.objects.BklRegister;
import org.joda.time.LocalDate;

public class FragmentRegister extends FragmentBase {

	private Form2 mForm;
	private LinearLayout vForm;
	private Button vRegister;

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
		ViewGroup view = (ViewGroup)inflater.inflate(R.layout.fragment_register, container, false);

		// Actionbar
		this.setSubtitle(I18n.get().getString("register__title"));
		// Vistas
		vForm = (LinearLayout)view.findViewById(R.id.form);
		vRegister = (Button)view.findViewById(R.id.register);
		// Formulario
		mForm = new Form2(getActivity());
		// Starts from an empty BklRegister; when saved FORM_FIELDS JSON exists, its values prefill
		// the fields instead.
		BklRegister register_user = new BklRegister();
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("FORM_FIELDS")) {
				Gson gson = new Gson();
				register_user = gson.fromJson(savedInstanceState.getString("FORM_FIELDS"),
						BklRegister.class);
			}
		}
		mForm.addTextUserEmail("nick", I18n.get().getString("register__nick_label"), register_user.nick);
		mForm.addPassword("password1", I18n.get().getString("register__password_label"), register_user.password1, true);
		mForm.addTextUserEmail("email", I18n.get().getString("register__email_label"), register_user.email);
		// The extra argument is January 1st of the year sixteen years before the current one,
		// formatted yyyy-MM-dd.
		mForm.addDate("birth_date", I18n.get().getString("register__birth_date_label"), register_user.birth_date,
				new LocalDate(new LocalDate().getYear() - 16, 1, 1).toString("yyyy-MM-dd"));
		mForm.draw(vForm);
		// - Botones
		vRegister.setText(I18n.get().getString("register__button_register"));

		// Eventos
		vRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stays disabled until api_register_error, so a second tap cannot resend while a
				// request is pending.
				vRegister.setEnabled(false);
				getImm().hideSoftInputFromWindow(v.getWindowToken(), 0);
				Gson gson = new Gson();
				BklRegister register_user = gson.fromJson(mForm.getJson(), BklRegister.class);
				// The form has only one password field, so the confirmation copies it. pin,
				// location_geo and conduse get fixed values, and the coordinates come from Geo.
				register_user.password2 = register_user.password1;
				register_user.pin = "0000";
				register_user.location_coord = Geo.get().getCoords();
				register_user.location_geo = 1;
				register_user.conduse = 1;
				EventBus.getDefault().post(new BdbBusMessage("api_register", null, register_user));
			}
		});

		return view;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Stored as Form2's JSON so onCreateView can rebuild a BklRegister from it.
		savedInstanceState.putString("FORM_FIELDS", mForm.getJson());
	}

	@Override
	public void onEvent(BdbBusMessage event) {
		super.onEvent(event);

		switch (event.name) {

			case "api_register_error":
				vRegister.setEnabled(true);
				break;

			case "api_register_done":
				// Final because registered_user.nick is read later inside the click listener.
				final EpiRegister.Data data = (EpiRegister.Data)event.args[0];

				// Alerta
				AlertDialog.Builder hint = new AlertDialog.Builder(getActivity());
				hint.setMessage(I18n.get().getString("activate__intro"))
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							ActivityMain activity = (ActivityMain) getActivity();
							activity.loadFeature(Uri.parse("activate.php").
								buildUpon().appendQueryParameter("nick", data.registered_user.nick).build(),
								false, false);
						}
					}).show();

				break;
		}
	}
}
