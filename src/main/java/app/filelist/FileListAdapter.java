/*
 * Supplies a list view's rows from a list of ListItem entries. Every method reads the same `items`
 * field, which setItems replaces wholesale. getView writes each item's name and path into the two
 * text views of a file_row layout.
 */
package app.filelist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.list.ListItem;

import java.util.ArrayList;
import java.util.List;

public class FileListAdapter extends BaseAdapter {
	
	private List<ListItem> items = new ArrayList<ListItem>();
	
	private LayoutInflater inflater;
	
	private int layoutId = com.jbrumbaugh.myvoicerecorder.R.layout.file_row;
	
	
	public FileListAdapter(Context context, LayoutInflater inflater) {
		this.inflater = inflater;
	}
	
	
	/**
	 * Only the reference is swapped; the view shows the new list once the list view next asks for
	 * rows.
	 */
	public void setItems(List<ListItem> items) {
		this.items = items;
	}

	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is simply the position, so an id points at a different item whenever the list is
		// reordered or replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled convertView already holds the row layout, so only new rows are inflated; the
		// two text views are still looked up on every call.
		if (convertView == null) {
			convertView = inflater.inflate(layoutId, null);
		}
		
		TextView tv1 = (TextView)convertView.findViewById(com.jbrumbaugh.myvoicerecorder.R.id.nameTextView);
		TextView tv2 = (TextView)convertView.findViewById(com.jbrumbaugh.myvoicerecorder.R.id.creationDateTextView);
		tv1.setText(items.get(position).getName());
		tv2.setText(items.get(position).getPath());

		return convertView;
	}

}
