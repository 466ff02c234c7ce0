/*
 * Builds a single popup row with three quality labels. Each label is shown or hidden depending on
 * whether the given string list contains the exact text "720p", "1080p" or "3D".
 */
package info.androidhive.materialdesign.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import info.androidhive.materialdesign.R;

import java.util.List;

public class PopupWindowAdapter extends ArrayAdapter<String> {
	private Context context;
	private List<String> strings;

	public PopupWindowAdapter(Context context, List<String> items) {
		super(context, 0, items);
		this.context = context;
		this.strings = items;
	}

	@Override
	public int getCount() {
		// Always exactly one row, whatever the list size, because the list only decides which
		// labels that row shows.
		return 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is never reused.
		convertView = LayoutInflater.from(context).inflate(
				R.layout.popupwindow_item, null);

		// The contains checks are exact and case-sensitive, so "720P" would leave the label
		// hidden.
		convertView
				.findViewById(R.id.txt_720p_popup)
				.setVisibility(
						strings.contains("720p") == true ? TextView.VISIBLE
								: TextView.GONE);
		convertView
				.findViewById(R.id.txt_1080p_popup)
				.setVisibility(
						strings.contains("1080p") == true ? TextView.VISIBLE
								: TextView.GONE);
		convertView
				.findViewById(R.id.txt_3d_popup)
				.setVisibility(
						strings.contains("3D") == true ? TextView.VISIBLE
								: TextView.GONE);
		return convertView;
	}
}
