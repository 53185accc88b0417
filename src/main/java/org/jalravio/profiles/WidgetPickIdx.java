/*
 * Shows a grid of BklImage icons and reports which one was tapped. Both constructors inflate the
 * layout and attach an inner adapter to its GridView. refreshView replaces the list the adapter
 * reads from and redraws the grid. A tap looks the item up by its position and passes its idx to
 * the OnActionListener.
 */
package org.jalravio.profiles;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.jalravio.profiles.objects.BklImage;

public class WidgetPickIdx extends LinearLayout {

    /**
     * Kept so the Adapter can inflate item views with it.
     */
    private Context                   mContext;
    private Adapter                   mAdapter;
    /**
     * Backing list read by Adapter; only refreshView changes its contents.
     */
    private ArrayList< BklImage >     mItems = new ArrayList< BklImage >();
    /**
     * Stays null until setOnActionListener is called, and taps are ignored while it is null.
     */
    private OnActionListener          mActions;

    public interface OnActionListener {

        void onPickedIdx( String idx );

    }

    public WidgetPickIdx( Context context ) {

        super( context );

        mContext = context;

        inflateView();

    }

    public WidgetPickIdx( Context context, AttributeSet attr ) {

        super( context, attr );

        mContext = context;

        inflateView();

    }

    public void setOnActionListener( OnActionListener callback ) {

        mActions = callback;

    }

    /**
     * Called from both constructors. Inflating with attachToRoot set to true puts the layout's
     * views inside this LinearLayout, which is why findViewById can reach the GridView right
     * afterwards.
     */
    public void inflateView() {

        LayoutInflater.from( getContext() ).inflate (
            R.layout.widget_pickidx,
            this,
            true );

        mAdapter = new Adapter();

        GridView images = ( GridView ) findViewById( R.id.images );
        images.setAdapter( mAdapter );
        images.setOnItemClickListener( new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick( AdapterView<?> parent, View view,
                                     int position, long id) {

                BklImage item = mAdapter.getItem( position );

                if ( mActions != null )
                    mActions.onPickedIdx( item.idx );

            }

        } );

    }

    /**
     * Copies the given items into the widget's own list, so later changes to the caller's list do
     * not show until refreshView is called again. Clearing first leaves only the new items in the
     * grid.
     */
    public void refreshView( ArrayList< BklImage > items ) {

        mItems.clear();
        mItems.addAll( items );

        mAdapter.notifyDataSetChanged();

    }

    public class Adapter extends BaseAdapter {

        public class Holder {

            public ImageView image;

        }

        @Override
            public int getCount() {

                return mItems.size();

            }

        @Override
            public BklImage getItem( int index ) {

                return mItems.get( index );

            }

        @Override
            public long getItemId(int position) {

                // The position is used as the id, so an id does not follow its image from one
                // refresh to the next.
                return position;

            }

        @Override
            public View getView( int position, View convertView, ViewGroup parent ) {

                Holder holder;

                // A recycled view already carries its Holder as a tag, so the ImageView lookup
                // runs only when a new item view is inflated.
                if ( convertView == null ) {

                    convertView = LayoutInflater.from( mContext ).inflate(
                        R.layout.widget_pickidx_item, parent, false );
                    holder = new Holder();
                    holder.image = ( ImageView ) convertView .findViewById( R.id.image );
                    convertView.setTag( holder );

                } else
                    holder = ( Holder ) convertView.getTag();

                BklImage item = getItem( position );

                // The icon path item.icon.ldef is made absolute by BklConnection before
                // ImageLoader loads it into the holder's ImageView.
                ImageLoader.getInstance().displayImage(
                    BklConnection.get().absUrl( item.icon.ldef ), holder.image );

                return convertView;

            }

    }


}
