/*
 * A navigation drawer with a header (user name, background, two menu buttons) above a list of
 * DrawerItem rows. The widget supplies no content itself. In onRefreshHeader the action listener
 * fills in the header views, and in onRefreshActions it edits the live item list in place. The
 * listener also receives every row action and menu click. Call initView after setOnActionListener:
 * with no listener the header stays as inflated and the list stays empty.
 */
package com.cyrotec.tools.drawer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrotec.tools.R;
import com.cyrotec.tools.objects.BdbImage;

import java.util.ArrayList;

public class DrawerWidget extends LinearLayout {

	/**
	 * Created once in inflateView and never replaced, so the adapter and the listener always work
	 * on the same list.
	 */
	private ArrayList<DrawerItem> mItems;
	private Adapter mAdapter;

	/* Interface */

	public interface OnActionListener {
		public void onAction(DrawerAction action);
		public void onMenuTopClick(ImageButton v);
		public void onMenuBottomClick(ImageButton v);
		public void onRefreshHeader(TextView vUsername, ImageView vBackground,
				ImageButton vMenuTop, ImageButton vMenuBottom);
		public void onRefreshActions(ArrayList<DrawerItem> items);
	}
		
	private OnActionListener mActionListener;
	private BdbImage.OnActionListener mActionListenerBdbImage;
	public void setOnActionListener(OnActionListener onActionListener) {
		mActionListener=onActionListener;
	}
	public void setOnActionListenerBdbImage(BdbImage.OnActionListener onActionListenerBdbImage) {
		mActionListenerBdbImage=onActionListenerBdbImage;
	}

	/* Layout */

	private ImageButton vMenuTop, vMenuBottom;
	private ImageView vBackground;
	private TextView vUsername;
	private ListView vItems;

	public class Adapter extends BaseAdapter {
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Every row is created by this adapter, so any recycled convertView is a
			// DrawerItemWidget.
			DrawerItemWidget item_view=null;
			
			if(convertView==null) {
				item_view = new DrawerItemWidget(getContext());
			} else {
				item_view=(DrawerItemWidget) convertView;
			}
        	DrawerItem item = getItem(position);
			item_view.refreshView(item);
			// The forwarder reads mActionListener at click time, so a listener set after binding
			// still receives the clicks.
			item_view.setOnActionListener(new DrawerItemWidget.OnActionListener() {
				@Override
				public void onAction(DrawerAction action) {
					if(mActionListener!=null) {
						mActionListener.onAction(action);
					}
				}
			});
			item_view.setOnActionListenerBdbImage(mActionListenerBdbImage);
			return item_view;
		}
		@Override
		public int getCount() {
			return mItems.size();
		}
		@Override
		public DrawerItem getItem(int position) {
			return mItems.get(position);
		}
		@Override
		public long getItemId(int position) {
			// Ids are just positions, so they change when items are inserted or removed.
			return position;
		}
	}

	public DrawerWidget(Context context) {
		super(context);
		inflateView();
	}

	public DrawerWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflateView();
	}

	private void inflateView() {

		/* Inflate widget */

		LayoutInflater inflater = LayoutInflater.from(getContext());
		// attachToRoot is true, so the inflated header and list become children of this
		// LinearLayout.
		inflater.inflate(R.layout.widget_drawer, this, true);
		vUsername = (TextView) findViewById(R.id.username);
		vBackground = (ImageView)findViewById(R.id.background);
		vMenuTop = (ImageButton)findViewById(R.id.menu_top);
		vMenuTop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mActionListener!=null) {
					mActionListener.onMenuTopClick(vMenuTop);
				}
			}
		});
		vMenuBottom = (ImageButton)findViewById(R.id.menu_bottom);
		vMenuBottom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mActionListener!=null) {
					mActionListener.onMenuBottomClick(vMenuBottom);
				}
			}
		});
		// The list and adapter must exist before setAdapter, and before any refresh call uses
		// them.
		mItems = new ArrayList<DrawerItem>();
		mAdapter = new Adapter();
		vItems = (ListView)findViewById(R.id.items);
		vItems.setAdapter(mAdapter);

	}

	public void refreshHeader() {
		if(mActionListener!=null) {
			mActionListener.onRefreshHeader(vUsername,vBackground,
					vMenuTop,vMenuBottom);
		}
	}

	public void refreshActions() {
		if(mActionListener!=null) {
			mActionListener.onRefreshActions(mItems);
		}
		// Called even without a listener, so the ListView always redraws from mItems as it now
		// stands.
		mAdapter.notifyDataSetChanged();
	}

	public void initView() {
		// Header first, then the list; the two steps do not depend on each other.
		refreshHeader();
		refreshActions();
	}
}
