/*
 * Makes a button act as a spinner. A click opens a single-choice dialog over the adapter, and
 * picking a row updates the button text and selected position. Then, after a short delay, it
 * notifies the listener and dismisses the dialog. setAdapter must be called before setSelectedId
 * or getItem, which read the adapter directly.
 */
package net.welnebex.android.ui.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;

/**
 * Button that shows a single-choice dialog, acting as a spinner
 *
 */
public class SpinnerButton extends Button implements View.OnClickListener {
	
	private AdapterView.OnItemSelectedListener listner;
	private ListAdapter adapter;
	/**
	 * -1 means nothing is selected, and the dialog then opens with no row checked.
	 */
	private int selectedPos = -1;
	
	
	public SpinnerButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initSpinnerButton();
	}

	public SpinnerButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initSpinnerButton();
	}

	public SpinnerButton(Context context) {
		super(context);
		initSpinnerButton();
	}
	
	private void initSpinnerButton() {
		setText("Choose one");
		setOnClickListener(this);
		setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
	}
	
	public void setAdapter(ListAdapter adapter) {
		this.adapter = adapter;
	}
	
	public Object getItem(int position) {
		return adapter.getItem(position);
	}
	
	public void setOnItemSelectedListner(AdapterView.OnItemSelectedListener listner) {
		this.listner = listner;
	}

	/**
	 * Linear search by item ID in which the first match wins. An unknown ID resets the position to
	 * -1 but leaves the current text.
	 */
	public void setSelectedId(long selectedId) {
		
		int selectPos = -1;
		
		for(int i=0; i<adapter.getCount(); i++) {
			if(adapter.getItemId(i) == selectedId) {
				selectPos = i;
				break;
			}
		}
		
		selectedPos = selectPos;
		if(selectPos != -1) {
			setText(adapter.getItem(selectPos).toString());
		}
	}

	@Override
	public void onClick(View v) {
		
		// The chosen row arrives as msg.what and the dialog as msg.obj. The listener gets a null
		// AdapterView and this button as the view.
		final Handler handler = new Handler(new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				
				AlertDialog dlg = (AlertDialog)msg.obj;
				
				if(listner != null) {
					listner.onItemSelected(null, SpinnerButton.this, msg.what, adapter.getItemId(msg.what));
				}
				
				dlg.dismiss();
				
				return true;
			}
		});
		
		// Without an adapter the click does nothing.
		if(adapter == null) {
			return;
		}
		
		android.app.AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
													.setTitle("Choose one")
													.setSingleChoiceItems(adapter, selectedPos, new DialogInterface.OnClickListener() {

														@Override
														public void onClick(DialogInterface dialog, int which) {
															
															Object selectedItem = adapter.getItem(which);
															setText(selectedItem.toString());
															
															selectedPos = which;
															
															// The listener call and dismissal wait 200 ms on the
															// handler instead of running inside this click
															// callback.
															Message msg = handler.obtainMessage(which, dialog);
															handler.sendMessageDelayed(msg, 200);
														}
													});
		
		AlertDialog dlg = builder.create();
		dlg.show();
	}

}
