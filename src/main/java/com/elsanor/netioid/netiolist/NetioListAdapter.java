/*
 * Backs a list view of saved devices with three parallel lists, where one index holds a row's
 * database id, name and hostname. addView and clearList change all three lists together under the
 * adapter's lock and then notify the view, and getView fills a recycled or newly inflated row from
 * the same index.
 */
package com.elsanor.netioid.netiolist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elsanor.netioid.R;

import java.util.ArrayList;

public class NetioListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private final ArrayList<Long> dbIds = new ArrayList<Long>();
	private final ArrayList<String> netioNames = new ArrayList<String>();
	private final ArrayList<String> hostnames = new ArrayList<String>();

	public NetioListAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void addView(long dbId, String netioName, String hostname) {
		synchronized (this) {
			dbIds.add(dbId);
			netioNames.add(netioName);
			hostnames.add(hostname);
		}
		notifyDataSetChanged();
	}

	public void clearList() {
		synchronized (this) {
			dbIds.clear();
			netioNames.clear();
			hostnames.clear();
		}
		notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position) {
		return netioNames.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Returns the stored database id rather than the position, so item click listeners receive
		// the record id.
		return dbIds.get(position);
	}

	@Override
	public int getCount() {
		synchronized (this) {
			return netioNames.size();
		}
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		if (view == null) {
			// A null view means no row can be reused, so one is inflated; otherwise the passed row
			// is kept and only its two texts change.
			view = inflater.inflate(R.layout.netio_list_item, null);
		}
		TextView netioNameTextView = (TextView) view.findViewById(R.id.session_name);
		TextView hostnameTextView = (TextView) view.findViewById(R.id.hostname);

		synchronized (this) {
			netioNameTextView.setText(netioNames.get(position));
			hostnameTextView.setText(hostnames.get(position));
		}
		return view;
	}
}
