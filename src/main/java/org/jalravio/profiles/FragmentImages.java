/*
 * Shows the profile's images in a swipeable pager with a dot indicator, and gives users whose
 * access list holds admin_valid a button that switches an image's level. onResume posts
 * local_profile. The local_profile_done reply supplies the user, images and access list, and the
 * pager is redrawn. A level tap posts api_imglevel with the user id and a one-image list. The
 * api_imglevel_done reply copies the new levels onto the matching local images by idx before
 * redrawing. Because getItemPosition always returns POSITION_NONE, every notifyDataSetChanged
 * rebuilds all pages from current data.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrotec.tools.i18n.I18n;
import com.cyrotec.tools.objects.BdbBusMessage;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.viewpagerindicator.CirclePageIndicator;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.jalravio.profiles.api.EpiImglevel;
import org.jalravio.profiles.objects.BklImage;
import org.jalravio.profiles.objects.BklUser;

public class FragmentImages extends FragmentBase
{
    @Override
    public void onCreate(Bundle pSavedInstanceState)
    {
        super.onCreate(pSavedInstanceState);
    }

    /**
     * These three come from the local_profile_done reply. mImages starts as an empty list in
     * onCreateView, but mAcis stays null until that reply.
     */
    public BklUser mUser;
    public ArrayList<BklImage> mImages;
    public ArrayList<String>   mAcis;
    private Adapter mAdapter;
    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState)
    {
        super.onCreateView(pInflater, pContainer, pSavedInstanceState);

        ViewGroup rootview = (ViewGroup) pInflater.inflate(R.layout.fragment_images, null);
        setSubtitle("fotos publicas");

        // links
        mImages     = new ArrayList<>();
        // The adapter reads mImages from the fragment each time, so a whole new list assigned in
        // onEvent is picked up without rebinding.
        mAdapter    = new Adapter(getActivity());
        ViewPager vPager = (ViewPager) rootview.findViewById(R.id.pager);
        vPager.setAdapter(mAdapter);
        CirclePageIndicator indicador = (CirclePageIndicator) rootview.findViewById(R.id.indicator);
        indicador.setViewPager(vPager);

        return rootview;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Asks again on every resume, so images, levels and access rights are reloaded each time
        // the screen comes back.
        EventBus.getDefault().post(new BdbBusMessage("local_profile", null));
    }

    @Override
    public void onEvent(BdbBusMessage pMessage)
    {
        super.onEvent(pMessage);
        switch (pMessage.name)
        {
            case "local_profile_done":
                mUser    = (BklUser) pMessage.args[0];
                // The reply's arguments are positional: index 0 is the user, 2 the images and 3
                // the access list. Index 1 is not used here.
                mImages  = (ArrayList<BklImage>) pMessage.args[2];
                mAcis    = (ArrayList<String>) pMessage.args[3];
                mAdapter.notifyDataSetChanged();
                break;
            case "api_imglevel_done":
                EpiImglevel.Data data_imglevel = (EpiImglevel.Data) pMessage.args[0];
                // Matches local and remote images by idx with a nested loop. A local image with no
                // remote match keeps its old level.
                for (BklImage local : mImages)
                {
                    for (BklImage remote : data_imglevel.images)
                    {
                        if (remote.idx.equals(local.idx)) {
                            local.level = remote.level;
                        }
                    }
                }
                mAdapter.notifyDataSetChanged();
                break;
            default:
                break;
        }
    }

    /**
     * Pages are the images in mImages order, one page per image.
     */
    public class Adapter extends PagerAdapter
    {
        private Context mContext;

        public Adapter(Context pContext) {
            this.mContext = pContext;
        }

        @Override
        public int getCount() {
            return mImages.size();
        }

        @Override
        public int getItemPosition(Object pObject) {
            // Returning POSITION_NONE makes the pager drop and rebuild every page on
            // notifyDataSetChanged, which is how level changes and new image lists reach the
            // screen.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View pView, Object pObject) {
            return pView.equals(pObject);
        }

        @Override
        public void destroyItem(ViewGroup pContainer, int pPosition, Object pObject) {
            ((ViewPager) pContainer).removeView((View) pObject);
        }

        @Override
        public View instantiateItem(ViewGroup pContainer, int pPosition)
        {
            View view = LayoutInflater.from(mContext).inflate(R.layout.item_image, pContainer, false);

            ImageView image = (ImageView) view.findViewById(R.id.image);
            TextView  info  = (TextView) view.findViewById(R.id.info);
            Button level    = (Button) view.findViewById(R.id.level);
            TextView warning= (TextView) view.findViewById(R.id.warning);

            final BklImage data = mImages.get(pPosition);
            // Loads the image's hdef URL, made absolute by BklConnection.
            ImageLoader.getInstance().displayImage(BklConnection.get().absUrl(data.icon.hdef), image);
            info.setText(
                    I18n.get().getPhrase(data.icon.info).toUpperCase());
            // Level 0 shows as HARD on a red background. Any other value shows as SOFT on green.
            level.setText(data.level == 0 ? "HARD":"SOFT");
            // The level button shows only when the access list contains admin_valid. For other
            // users it is GONE and takes no space.
            level.setVisibility(mAcis.contains("admin_valid") ? View.VISIBLE : View.GONE);
            level.setBackgroundResource(data.level == 0 ? R.color.red_pastel : R.color.green_pastel);
            level.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View pSender) {
                    // The tap asks for the opposite level, 0 becoming 1 and anything else becoming
                    // 0, and sends it without changing the local data. The page only changes when
                    // api_imglevel_done comes back.
                    BklImage newImage = BklImage.newLevel(data, data.level == 0 ? 1 : 0);
                    ArrayList<BklImage> images = new ArrayList<>();
                    images.add(newImage);
                    EventBus.getDefault().post(new BdbBusMessage("api_imglevel",null, mUser.id, images));
                }
            });

            // The warning text is set only for level 0 images while isInstalledPluginXX returns
            // false. Otherwise the TextView keeps whatever the layout gives it.
            if (data.level == 0 && !App.get().isInstalledPluginXX()) {
                warning.setText("Esta fotografia ha sido categorizada como \"foto caliente\". Al fin de cumplir con las normas del Google Play Store, esta app no permite visualizar fotos con contenido pornografico. Si quieres ver esta foto, bajate e instalate el Plugin XX de Sitio.example que encontraras gratuitamente en http://app.sitio.example.");
            }

            ((ViewPager) pContainer).addView(view, 0);
            return view;
        }
    }
}
