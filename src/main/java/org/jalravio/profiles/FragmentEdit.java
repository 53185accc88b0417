/*
 * Shows the user's profile fields as tabbed pages of forms, one page per section, and sends edited
 * values back over the event bus. Each onResume posts api_fields_list. onEvent takes the sections
 * from the api_fields_list_done message, builds a fresh Adapter and binds it to the pager and the
 * tab strip. The Adapter builds a Form2 for a page when the pager asks for it, picking a control
 * from each field's type and reading labels and option lists from I18n under keys that start with
 * profile__. A page's save button posts only that page's form data as api_fields_save, and
 * api_fields_save_done only shows a toast.
 */
package org.jalravio.profiles;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.astuetz.PagerSlidingTabStrip;
import com.cyrotec.tools.forms2.Form2;
import com.cyrotec.tools.forms2.Form2Data;
import com.cyrotec.tools.i18n.I18n;
import com.cyrotec.tools.objects.BdbBusMessage;
import com.google.gson.Gson;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.apache.commons.lang3.ArrayUtils;
import org.jalravio.profiles.api.EpiFieldsList;
import org.jalravio.profiles.objects.BklField;
import org.jalravio.profiles.objects.BklFieldType;
import org.jalravio.profiles.objects.BklSection;
import org.joda.time.LocalDate;

public class FragmentEdit extends FragmentBase
{
    @Override public void onCreate(Bundle pSavedInstanceState) {
        super.onCreate(pSavedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Both views are looked up in onCreateView and used later in onEvent, so a list reply that
     * arrives before the view exists would find them null.
     */
    private ViewPager vPager;
    private PagerSlidingTabStrip vIndicator;
    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState)
    {
        super.onCreateView(pInflater, pContainer, pSavedInstanceState);

        ViewGroup rootview = (ViewGroup) pInflater.inflate(R.layout.fragment_my, pContainer, false);
        setSubtitle(getString(R.string.menu_my_profile));

        vPager     = (ViewPager) rootview.findViewById(R.id.pager);
        vIndicator = (PagerSlidingTabStrip) rootview.findViewById(R.id.indicator);

        return rootview;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Asks again on every resume, so each return to this screen rebuilds the pager from a
        // fresh api_fields_list_done reply.
        EventBus.getDefault().post(new BdbBusMessage("api_fields_list", null));
    }

    @Override
    public void onEvent(BdbBusMessage pMessage)
    {
        super.onEvent(pMessage);
        switch(pMessage.name)
        {
            case "api_fields_list_done":
                // The first message argument is expected to be the EpiFieldsList.Data, and the
                // cast fails if another type is sent under this name.
                EpiFieldsList.Data data = (EpiFieldsList.Data) pMessage.args[0];
                // A new Adapter replaces the old one on every reply, so pages and unsaved edits
                // from the earlier adapter are dropped.
                mAdapter = new Adapter(getActivity());
                mAdapter.setSections(data.sections);
                vPager.setAdapter(mAdapter);
                // The strip is bound after the adapter is set, because it reads its tab titles
                // from the pager's adapter.
                vIndicator.setViewPager(vPager);
                mAdapter.notifyDataSetChanged();
                break;
            case "api_fields_save_done":
                App.get().showToast("Cambios guardados");
                break;
            default:
                break;
        }
    }

    private Adapter mAdapter;
    /**
     * Pages are the profile sections in list order. When there are no sections it reports one
     * placeholder page titled "..." so the pager is never empty.
     */
    public class Adapter extends PagerAdapter
    {
        private Context mContext;
        private ArrayList<BklSection> mSections;

        public Adapter(Context pContext)
        {
            mContext = pContext;
            mSections = new ArrayList<>();
        }

        /**
         * Copies the given sections into the adapter's own list after clearing it, so later
         * changes to the caller's list do not reach the pager.
         */
        public void setSections(ArrayList<BklSection> pSections)
        {
            mSections.clear();
            mSections.addAll(pSections);
        }

        @Override
        public View instantiateItem(ViewGroup pContainer, final int pPosition)
        {
            View view;
            // Placeholder page for the empty case. This view is returned without being added to
            // the container.
            if (mSections.size() == 0)
            {
                view = new View(mContext);
                return view;
            }

            view = LayoutInflater.from(mContext).inflate(R.layout.fragment_my_page, pContainer, false);

            Holder holder = new Holder();
            holder.layout = (LinearLayout) view.findViewById(R.id.form);
            holder.save   = (Button) view.findViewById(R.id.save);
            holder.form   = new Form2(mContext);
            // The holder is kept on the page view, and also on the save button, so the click
            // handler can reach this page's form.
            view.setTag(holder);

            // Only the fields of the section at this position go into the form. A field whose type
            // has no case below gets no control.
            for (BklField field : mSections.get(pPosition).fields)
            {
                App.get().log("=> "+field.type+" - "+field.name+"="+field.value);
                switch (field.type)
                {
                    case TEXT:
                        // Each label comes from the key profile__<name>_label, and the stored
                        // value is JSON that Gson turns back into a String.
                        holder.form.addText(
                                field.name,
                                I18n.get().getString("profile__"+field.name+"_label"),
                                new Gson().fromJson(field.value, String.class));
                        break;

                    case TEXT_EMAIL_USER:
                        holder.form.addTextUserEmail(
                                field.name,
                                I18n.get().getString("profile__" + field.name + "_label"),
                                new Gson().fromJson(field.value, String.class));
                        break;

                    case TEXT_LONG:
                        holder.form.addTextLarge(
                                field.name,
                                I18n.get().getString("profile__"+field.name+"_label"),
                                new Gson().fromJson(field.value, String.class));
                        break;

                    case SELECT_SINGLE_INT:
                        // The option keys are strings under profile__<name>, so they are turned
                        // one by one into Integers. A key that is not a whole number makes
                        // Integer.valueOf throw.
                        Integer[] ka = new Integer[0];
                        for (String k : I18n.get().getArrayKeys("profile__"+field.name))
                        {
                            // ArrayUtils.add returns a new array one element longer each time, so
                            // for three keys "1","2","3" the result is the array [1, 2, 3] after
                            // three copies.
                            ka = ArrayUtils.add(ka, Integer.valueOf(k));
                        }
                        holder.form.addSelectSingleInt(
                                field.name,
                                I18n.get().getString("profile__"+field.name+"_label"),
                                new Gson().fromJson(field.value, Integer.class),
                                ka,
                                I18n.get().getArrayValues("profile__" + field.name));
                        break;
                    case SELECT_SINGLE_STR:
                        holder.form.addSelectSingleString(
                                field.name,
                                I18n.get().getString("profile__"+field.name+"_label"),
                                new Gson().fromJson(field.value, String.class),
                                I18n.get().getArrayKeys("profile__"+field.name),
                                I18n.get().getArrayValues("profile__" + field.name));
                        break;

                    case SELECT_MULTIPLE_INT:
                        // Here the stored value is a JSON array that becomes Integer[], and I18n
                        // supplies the option keys already as ints.
                        holder.form.addSelectMultipleInt(
                                field.name,
                                I18n.get().getString("profile__"+field.name+"_label"),
                                new Gson().fromJson(field.value, Integer[].class),
                                I18n.get().getArrayKeysInt("profile__"+field.name),
                                I18n.get().getArrayValues("profile__" + field.name));
                        break;
                    case SELECT_MULTIPLE_STR:
                        holder.form.addSelectMultipleString(
                                field.name,
                                I18n.get().getString("profile__" + field.name + "_label"),
                                new Gson().fromJson(field.value, String[].class),
                                I18n.get().getArrayKeys("profile__" + field.name),
                                I18n.get().getArrayValues("profile__" + field.name));
                        break;

                    case DATE_MYSQL:
                        // The second value is the date shown as a default: January 1 of the year
                        // sixteen years before the current one, written as yyyy-MM-dd.
                        holder.form.addDate(
                                field.name,
                                I18n.get().getString("profile__"+field.name+"_label"),
                                new Gson().fromJson(field.value, String.class),
                                new LocalDate(new LocalDate().getYear() - 16, 1, 1).toString("yyyy-MM-dd"));
                        break;
                }
            }
            holder.form.draw(holder.layout);
            // Tagging the button with its holder lets one listener class work for every page
            // without capturing pPosition.
            holder.save.setTag(holder);
            holder.save.setText(I18n.get().getString("my__button_save"));
            holder.save.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View pSender) {
                    // Uses the holder from the clicked button, so only the form on the page the
                    // user is viewing is read.
                    Holder thisholder = (Holder) pSender.getTag();
                    ArrayList<BklField> fields = new ArrayList<>();
                    for (Form2Data data : thisholder.form.getFormData())
                    {
                        // Each form entry becomes a field built by BklField.newSave from its name
                        // and value, and all of them go out in one api_fields_save message.
                        fields.add(BklField.newSave(data.name, data.value));
                    }
                    EventBus.getDefault().post(new BdbBusMessage("api_fields_save", null, fields));
                }
            });

            ((ViewPager) pContainer).addView(view, 0);
            return view;
        }

        @Override
        public int getCount()
        {
            // One extra placeholder page when the list is empty, matching the early return in
            // instantiateItem.
            return mSections.size()==0?1:mSections.size();
        }

        @Override
        public String getPageTitle(int pPosition)
        {
            // A section's title key is my__title_ followed by its name. The empty case gives "..."
            // for the placeholder page.
            return mSections.size()==0?"...":I18n.get().getString("my__title_"+ mSections.get(pPosition).name);
        }

        @Override
        public boolean isViewFromObject(View pView, Object pObject)
        {
            // The page view is itself the key object that instantiateItem returns, so identity
            // with the view decides the match.
            return pView.equals(pObject);
        }

        @Override
        public void destroyItem(ViewGroup pContainer, int pPosition, Object pObject)
        {
            ((ViewPager) pContainer).removeView((View) pObject);
        }

        /**
         * Per-page references to the form container, the save button and the Form2 that fills it.
         */
        private class Holder
        {
            public Button save;
            public Form2 form;
            public LinearLayout layout;
        }
    }
}
