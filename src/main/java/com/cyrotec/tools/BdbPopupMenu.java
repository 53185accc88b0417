/*
 * Shows a list dialog of text labels and, when a row is tapped, passes the matching choice object
 * to a listener. Choices and labels are parallel arrays: the tapped row index picks from both, so
 * they must line up and labels must not outnumber choices. With no listener set, a tap only closes
 * the dialog.
 */
package com.cyrotec.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import org.apache.commons.lang3.ArrayUtils;

public class BdbPopupMenu<Type> {
	private Context mContext;
	private AlertDialog mDialog;
	private OnActionListener<Type> mActionListener = null;
	private Type[] mChoices;
	private String[] mLabels;
	
	public BdbPopupMenu(Context _context, Type[] _choices, String[] _labels) {
		mContext = _context;
		mChoices = _choices;
		mLabels = _labels;
	}

	/**
	 * Both arrays are reversed in place, so the caller's own arrays change too; reversing both
	 * keeps each label paired with its choice.
	 */
	public BdbPopupMenu(Context _context, Type[] _choices, String[] _labels, boolean _reverse) {
		this(_context, _choices, _labels);
		if (_reverse) {
			ArrayUtils.reverse(mChoices);
			ArrayUtils.reverse(mLabels);
		}
	}
	
	
	
	public void setOnActionListener(OnActionListener<Type> _listener) {
		mActionListener = _listener;
	}
	
	public void show() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		mDialog = builder.setItems(mLabels, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int position) {
				if (mActionListener != null) {
					// The row position indexes mChoices directly, for example tapping the third
					// label delivers mChoices[2].
					mActionListener.onChoose(mChoices[position]);
				}
			}
		}).create();
		
		mDialog.show();
	}
	
	public interface OnActionListener<Type> {
		void onChoose(Type _item);
    }
}
