/*
 * A list row that shows a DrawerItem either as a section heading or as a menu line with an icon, a
 * label and up to two tool images. A list may rebind the same widget to different items, so each
 * refreshView resets visibility, images and click listeners for the new item. Clicks on the line
 * or on a tool reach the action listener with the matching DrawerAction. Image loading gets the
 * separate BdbImage listener, which is handed over only when an image is loaded.
 */
package com.cyrotec.tools.drawer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrotec.tools.R;
import com.cyrotec.tools.objects.BdbImage;

public class DrawerItemWidget extends RelativeLayout {

	/* Interface */

	public interface OnActionListener {
		public void onAction(DrawerAction action);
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
	
	private ImageView vIcon;
	private TextView vLabel;
	private ImageView vTool1, vTool2;
	private LinearLayout vMenu;
	private TextView vSection;
    /**
     * The item last bound; the menu click listener reads it at click time, so a rebound row
     * reports its current item.
     */
    private DrawerItem mItem;
	

	public DrawerItemWidget(Context context) {
		super(context);
		inflateView();
	}
	
	public DrawerItemWidget(Context context,AttributeSet attrs) {
		super(context,attrs);
		inflateView();
	}
	
	public void inflateView() {
		LayoutInflater inflater;
		
		/* Inflate widget */

		inflater=LayoutInflater.from(getContext());
		// attachToRoot is true, so the layout's views become children of this RelativeLayout and
		// findViewById can reach them.
		inflater.inflate(R.layout.widget_drawer_item, this, true);
		vSection=(TextView)findViewById(R.id.section);
		vMenu=(LinearLayout)findViewById(R.id.menu);
		vIcon=(ImageView)findViewById(R.id.icon);
		vLabel=(TextView)findViewById(R.id.label);
		vTool1=(ImageView)findViewById(R.id.tool1);
		vTool2=(ImageView)findViewById(R.id.tool2);

	}

	public void refreshView(DrawerItem drawer_item) {
		mItem = drawer_item;
		
		// The layout holds both views; exactly one is shown, depending on the flag.
		vSection.setVisibility(mItem.is_section ? View.VISIBLE : View.GONE);
		vMenu.setVisibility(mItem.is_section ? View.GONE : View.VISIBLE);
		
		refreshTool(vTool1, mItem.tool1);
		refreshTool(vTool2, mItem.tool2);

		// Clickable is set true for section rows and false for item rows, whose clicks are taken
		// by vMenu's listener instead.
		setClickable(mItem.is_section);
		if(mItem.is_section) {
			vSection.setText(mItem.action.label);
		} else {
			vLabel.setText(mItem.action.label);
			// The icon is hidden when there is no image, so a rebound row does not keep space for
			// the previous item's icon.
			vIcon.setVisibility(mItem.action.img==null ? View.GONE : View.VISIBLE);
			if(mItem.action.img!=null) {
				mItem.action.img.loadInto(vIcon,mActionListenerBdbImage);
			}
			
			// A listener is set on every bind. For a section the old one stays on vMenu, but it
			// cannot be reached while vMenu is GONE.
			vMenu.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(mActionListener!=null) {
						mActionListener.onAction(mItem.action);
					}
				}
			});

		}

	}

	/**
	 * Shows a tool of the row, with its image, and reports its click as its own action; no tool
	 * hides it.
	 */
	private void refreshTool(ImageView tool_view, final DrawerAction tool) {
		// A GONE tool view keeps its old click listener, but it cannot be tapped while hidden.
		tool_view.setVisibility(tool==null ? View.GONE : View.VISIBLE);
		if(tool==null) {
			return;
		}
		if(tool.img!=null) {
			tool.img.loadInto(tool_view,mActionListenerBdbImage);
		}
		tool_view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mActionListener!=null) {
					mActionListener.onAction(tool);
				}
			}
		});
	}
	
}
