/*
 * Shows one user's profile as a scrolling list, plus a menu of actions on that user. Each onResume
 * posts a local_profile request on the EventBus. The local_profile_done reply sets mUser and gives
 * the profile sections. These sections are flattened into AdapterProfile's list, with one HEADER
 * pseudo-field before each section's fields. Each row decodes its field's JSON value according to
 * the field type. Menu actions either post api_smiley or api_contact messages, or open other
 * features through ActivityProfile. mUser is the state these paths share, and it stays null until
 * the first reply.
 */
package org.jalravio.profiles;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrotec.tools.dates.Dates;
import com.cyrotec.tools.i18n.I18n;
import com.cyrotec.tools.objects.BdbBusMessage;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.jalravio.profiles.api.EpiSmiley;
import org.jalravio.profiles.objects.BklField;
import org.jalravio.profiles.objects.BklFieldType;
import org.jalravio.profiles.objects.BklLocation;
import org.jalravio.profiles.objects.BklSection;
import org.jalravio.profiles.objects.BklUser;

public class FragmentProfile extends FragmentBase {

	private ListView mView;
	/**
	 * Created in onCreateView and refilled by each local_profile_done event, so the event handler
	 * relies on onCreateView having run first.
	 */
	private AdapterProfile mAdapter;
	/**
	 * Caches the child views of one inflated item_profile row so a recycled row skips
	 * findViewById; one Holder is stored as each row's tag.
	 */
	public class Holder {
		public View header;
		public TextView section;
		public LinearLayout fields;

		public LinearLayout location;
		public TextView location_name;
		public TextView location_infos;

		public LinearLayout field;
		public TextView field_label;
		public TextView field_value;

		public TextView details;
		public View footer;
	}
	/**
	 * Backs the list with one flat sequence in which section headers are themselves BklField
	 * entries of type HEADER. A single row layout serves both kinds by toggling visibility.
	 */
	public class AdapterProfile extends BaseAdapter {
		private Context mContext;
		/**
		 * Public and also returned by getItems; the fragment changes it directly and must call
		 * notifyDataSetChanged afterwards.
		 */
		public ArrayList<BklField> mItems;

		public AdapterProfile(Context c) {
			mContext = c;
			mItems = new ArrayList<BklField>();
		}

		public ArrayList<BklField> getItems() {
			return mItems;
		}

		public int getCount() {
			return mItems.size();
		}

		public BklField getItem(int position) {
			return mItems.get(position);
		}

		/**
		 * The position doubles as the id, so ids are not stable across refills.
		 */
		public long getItemId(int position) {return position;}

		/**
		 * Reuses convertView when given and recovers its Holder from the tag. Every visibility is
		 * set below because a recycled row may still show state from a different field type.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			Holder holder = null;

			if (view == null) {
				view = LayoutInflater.from(mContext).inflate(R.layout.item_profile, parent, false);
				holder = new Holder();
				holder.header = view.findViewById(R.id.header);
				holder.section = (TextView)view.findViewById(R.id.section);
				holder.fields = (LinearLayout)view.findViewById(R.id.fields);
				holder.location = (LinearLayout)view.findViewById(R.id.location);
				holder.location_name = (TextView)view.findViewById(R.id.location_name);
				holder.location_infos = (TextView)view.findViewById(R.id.location_infos);
				holder.field = (LinearLayout)view.findViewById(R.id.field);
				holder.field_label = (TextView)view.findViewById(R.id.field_label);
				holder.field_value = (TextView)view.findViewById(R.id.field_value);
				holder.details = (TextView)view.findViewById(R.id.details);
				holder.footer = view.findViewById(R.id.footer);
				view.setTag(holder);
			} else {
				holder = (Holder)view.getTag();
			}

			BklField item = getItem(position);

			// Header and footer decoration appear only on the first and last rows; with a single
			// item, both show on it.
			holder.header.setVisibility((position == 0) ? View.VISIBLE : View.GONE);
			holder.footer.setVisibility((position == mItems.size() - 1) ? View.VISIBLE : View.GONE);

			// Seccion

			holder.section.setVisibility(item.type.equals(BklFieldType.HEADER) ? View.VISIBLE : View.GONE);
			// Title key is profile__section_ plus the section name, e.g. a header named basic
			// looks up profile__section_basic; other rows get an empty text.
			holder.section.setText(item.type.equals(BklFieldType.HEADER) ? I18n.get().getString("profile__section_" + item.name) : "");

			// Header rows hide the whole field area, and non-header rows hide the section title.
			holder.fields.setVisibility(item.type.equals(BklFieldType.HEADER) ? View.GONE : View.VISIBLE);

			// All three field containers start hidden; the second switch shows the one that
			// matches the type.
			holder.location.setVisibility(View.GONE);
			holder.field.setVisibility(View.GONE);
			holder.details.setVisibility(View.GONE);

			// item.value holds JSON. The first switch turns it into display text for the
			// label/value row. Types it does not list, such as TEXT_LONG, LOCATION and HEADER,
			// leave value empty. The numeric cases expect a non-null JSON number or array.
			Gson gson = new Gson();
			String value = "";
			switch (item.type) {
				case SELECT_SINGLE_INT:
					Integer vSingleInt = gson.fromJson(item.value, Integer.class);
					// Option labels are looked up under profile__<name> with the stored number as
					// the second argument, e.g. name gender and value 2 gives
					// getString("profile__gender", "2").
					value = I18n.get().getString("profile__" + item.name, vSingleInt.toString());
					break;
				case SELECT_MULTIPLE_INT:
					Integer[] vMultipleInt = gson.fromJson(item.value, Integer[].class);
					String[] vMultipleIntVals = new String[vMultipleInt.length];
					for (int i = 0; i < vMultipleInt.length; i++) {
						vMultipleIntVals[i] = I18n
								.get().getString("profile__" + item.name, vMultipleInt[i].toString());
					}
					// Joined with a comma and two spaces, e.g. three options give "A,  B,  C".
					value = TextUtils.join(",  ", vMultipleIntVals);
					break;
				case INTEGER:
					Integer vInteger = gson.fromJson(item.value, Integer.class);
					// Builds a template rather than final text: the number sits between two
					// ##-delimited unit keys. For example, name height and value 180 give
					// "##profile__height_unit##0## 180 ##profile__height_unit##1##", which is
					// later passed to getPhrase.
					value = "##profile__" + item.name + "_unit##0## "
							+ vInteger.toString()
							+ " ##profile__" + item.name +"_unit##1##";
					break;
				case AGE_RANGE:
					// Expects a two-element array whose entries fill the gaps between three unit
					// keys, e.g. [18,30] gives "…unit##0## 18 …unit##1## 30 …unit##2##".
					Integer[] vAgerange = gson.fromJson(item.value, Integer[].class);
					value = "##profile__" + item.name + "_unit##0## "
							+ vAgerange[0].toString()
							+ " ##profile__" + item.name + "_unit##1## "
							+ vAgerange[1].toString()
							+ " ##profile__" + item.name +"_unit##2##";
					break;
				case TEXT:
					value = gson.fromJson(item.value, String.class);
					break;
				case SELECT_SINGLE_STR:
					String vSingleStr = gson.fromJson(item.value, String.class);
					value = I18n.get().getString("profile__" + item.name, vSingleStr);
					break;
				case SELECT_MULTIPLE_STR:
					String[] vMultipleStr = gson.fromJson(item.value, String[].class);
					String[] vMultipleStrVals = new String[vMultipleStr.length];
					for (int i = 0; i < vMultipleStr.length; i++) {
						vMultipleStrVals[i] = I18n
								.get().getString("profile__" + item.name, vMultipleStr[i].toString());
					}
					value = TextUtils.join(",  ", vMultipleStrVals);
					break;
				case DATE_MYSQL:
					String vDate = gson.fromJson(item.value, String.class);
					// Parses a MySQL-style date string into a Calendar, then formats it for the
					// current I18n locale.
					value = Dates.calendar_to_userdate(Dates.mysqldate_to_calendar(vDate), I18n.get().getLocale());
					break;
			}

			// Picks the container for the row. TEXT_LONG shows raw text in details, and LOCATION
			// fills the location block. Every other type, HEADER included, goes through the
			// label/value row.
			switch (item.type) {
				case TEXT_LONG:
					holder.details.setText(gson.fromJson(item.value, String.class));
					holder.details.setVisibility(View.VISIBLE);
					break;
				case LOCATION:
					BklLocation vLocation = gson.fromJson(item.value, BklLocation.class);
					holder.location_name.setText(vLocation.name);
					// The distance prefix is added only when distance is present. Here value is
					// reused for the location line, not the label/value row.
					value = ((vLocation.distance != null) ? format_distance(vLocation.distance.intValue()) + " - " : "")
							+ I18n.get().getString("profile__location_status", vLocation.status);
					holder.location_infos.setText(value);
					holder.location.setVisibility(View.VISIBLE);
					break;
				default:
					holder.field.setVisibility(View.VISIBLE);
					holder.field_label.setText(I18n.get().getString("profile__" + item.name + "_label"));
					// getPhrase receives either the template or the plain text built by the first
					// switch.
					holder.field_value.setText(I18n.get().getPhrase(value));
					break;
			}

			return view;
		}
		/**
		 * Above 999, integer division by 1000 happens before Math.round, so 1999 gives 1 plus the
		 * kilometer unit. At 999 or less, the distance is rounded down to a multiple of 5, so 437
		 * gives 435 plus the meter unit.
		 */
		public String format_distance(int distance) {
			return (distance > 999)
					? String.valueOf(Math.round(distance / 1000)) + " " + I18n.get().getString("profile__kilometers_short_unit")
					: String.valueOf((int)Math.floor(distance / 5) * 5) + " " + I18n.get().getString("profile__meters_short_unit");
		}
	}

	/**
	 * Enabling the options menu is what makes onCreateOptionsMenu and onPrepareOptionsMenu run.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Actionbar
		this.setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_profile, null);

		// Actionbar
		this.setSubtitle(null);

		// Lista
		// - Adaptador
		mAdapter = new AdapterProfile(view.getContext());
		// - Listview
		mView = (ListView)view.findViewById(R.id.profile);
		mView.setAdapter(mAdapter);
		// Any row tap opens the profile images feature, whichever field was tapped.
		mView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				((ActivityProfile) getActivity()).loadFeature(
					Uri.parse("profile_images.php"), false, true);
			}
		});

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Requests profile data on every resume; the reply arrives as local_profile_done in
		// onEvent.
		EventBus.getDefault().post(new BdbBusMessage("local_profile", null));
	}

	@Override
	public void onEvent(BdbBusMessage event) {
		super.onEvent(event);

		switch (event.name) {

			case "api_contact_done":
				App.get().showToast("Reporte de abuso enviado");
				break;

			case "local_profile_done":
				// args[0] is the viewed user and args[1] its sections; setting mUser here unlocks
				// the user actions in the menu.
				mUser = (BklUser) event.args[0];
				ArrayList<BklSection> profile = (ArrayList<BklSection>) event.args[1];
				// Foto
				ImageView background = (ImageView)getView().findViewById(R.id.background);
				// The hdef thumb path is resolved to an absolute URL before loading into the
				// background image; this needs getView() to be non-null when the event arrives.
				ImageLoader.getInstance().displayImage(BklConnection.get().absUrl(mUser.thumb.hdef), background);
				// - Perfil
				mAdapter.getItems().clear();
				// Rebuilds the flat list from scratch: each section adds one header entry followed
				// by its fields, so sections of 3 and 2 fields give 7 rows.
				for (BklSection section: profile) {
					// Cabecera
					mAdapter.getItems().add(BklField.newHeader(section.name));
					// Fields
					mAdapter.getItems().addAll(section.fields);
				}
				mAdapter.notifyDataSetChanged();
				// Menu icon and title depend on mUser, so the menu is prepared again.
				getActivity().invalidateOptionsMenu();
				break;
			case "api_smiley_done":
				EpiSmiley.Data smileyData = (EpiSmiley.Data) event.args[0];
				// Only smiley_to is refreshed from the reply's relation, after which the menu
				// redraws from it.
				mUser.smiley_to = smileyData.relation.smiley_to;
				getActivity().invalidateOptionsMenu();
				break;
		}
	}

	/**
	 * Null until the first local_profile_done; onPrepareOptionsMenu and onOptionsItemSelected both
	 * check it.
	 */
	private BklUser mUser;
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.fragment_profile, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Until the profile arrives, the menu keeps its inflated defaults.
		if (mUser != null) {
			MenuItem favorite = menu.findItem(R.id.action_favorite);
			// A smiley_to of 3 or less shows the empty star and anything above shows the full one;
			// the favorite action uses the same threshold.
			favorite.setIcon(getResources().getDrawable(
					(mUser.smiley_to <= 3) ? R.drawable.ic_action_star_0_holo_dark
							: R.drawable.ic_action_star_10_holo_dark ));
			MenuItem block = menu.findItem(R.id.action_block);
			// The title reads desbloquear only when smiley_to is 0.
			block.setTitle((mUser.smiley_to == 0) ? "desbloquear" : "bloquear");
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The actions on the user wait for the profile reply; images and messages need only the uri.
		if (mUser == null && item.getItemId() != R.id.action_images && item.getItemId() != R.id.action_message)
			return false;
		switch (item.getItemId()) {
			case R.id.action_images:
				((ActivityProfile) getActivity()).loadFeature(
					Uri.parse("profile_images.php"), false, true);
				break;
			case R.id.action_message:
				((ActivityProfile) getActivity()).loadFeature(
					Uri.parse("profile_messages.php"), false, true);
				break;
			case R.id.action_favorite:
				// Uses the same threshold as the icon: at or below 3 it sends 4, otherwise 3.
				// mUser.smiley_to changes only when api_smiley_done comes back.
				EventBus.getDefault().post(new BdbBusMessage("api_smiley", null, mUser.id, (mUser.smiley_to <= 3) ? 4 : 3, null, null));
				break;
			case R.id.action_share:
				Intent share = new Intent();
				share.setAction(Intent.ACTION_SEND);
				// The text link is built from the user's nick and offered to any app handling
				// ACTION_SEND with text/plain.
				share.putExtra(Intent.EXTRA_TEXT, "¡Hey! Mira este perfil de Sitio.example: http://www.sitio.example/"+ mUser.nick);
				share.setType("text/plain");
				startActivity(share);
				break;
			case R.id.action_block:
				// Sends 3 when smiley_to is 0 and 0 otherwise, matching the title set in
				// onPrepareOptionsMenu.
				EventBus.getDefault().post(new BdbBusMessage("api_smiley", null, mUser.id, (mUser.smiley_to == 0) ? 3 : 0, null, null));
				break;
			case R.id.action_untrack:
				// Sends the fixed value 2 whatever the current state.
				EventBus.getDefault().post(new BdbBusMessage("api_smiley", null, mUser.id, 2, null, null));
				break;
			case R.id.action_report:
				// Reason labels, shown in this order; the tapped index is captured and its text
				// goes into the report message.
				final CharSequence[] menu = {
						"fotos pornograficas", "fotos falsas", "robo de fotos", "usuario menor", "mensajes de spam", "amenazas fisicas", "insultos racistas"
				};
				AlertDialog alertMenu = new AlertDialog.Builder(getActivity())
						.setTitle("descripción del abuso")
						.setItems(menu, new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, final int menu1Position) {
								// A second dialog asks for confirmation before anything is sent;
								// No only closes it.
								AlertDialog.Builder hint = new AlertDialog.Builder(getActivity()).setMessage(
												"Estas a punto de reportar un usuario. Te recordamos que reportar usuarios sin motivo podrá también considerarse como abusivo. ¿Estas seguro?")
										.setCancelable(true)
										.setNegativeButton("No", null)
										.setPositiveButton("Si", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialogInterface, int whichButton) {
												String message = "Reporte de abuso: " + menu[menu1Position]
												+ "\nPerfil: http://www.sitio.example/"
												+ mUser.nick;
												// The reporter's nick and email come from the
												// logged-in user on BklConnection. The report goes
												// out as api_contact, and api_contact_done then
												// shows the toast.
												BklUser user = BklConnection.get().getUser();
												EventBus.getDefault().post(new BdbBusMessage("api_contact", null,
														user.nick, user.email, message));
											}
										});
								hint.show();
							}
						}).create();
				alertMenu.show();
				break;
		}
		// Returns false for every item, handled or not.
		return false;
	}
}
