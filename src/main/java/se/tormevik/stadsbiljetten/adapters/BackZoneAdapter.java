/*
 * Array adapter that shows zone name strings, one per row, in a font loaded from the app's assets.
 * Rows are inflated from the layout id passed in and reused through a view holder stored in each
 * row's tag.
 */
package se.tormevik.stadsbiljetten.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import se.tormevik.stadsbiljetten.R;

public class BackZoneAdapter extends ArrayAdapter<String>
{
	private final List<String> zones;
	private final int     rowLayoutId;

	private LayoutInflater inflater = null;
	private Typeface typeface;

	private static class ZoneViewHolder
	{
		public TextView zoneName   = null;

		ZoneViewHolder(View base)
		{
			zoneName = (TextView) base.findViewById(R.id.ticket_back_zone_name);
		}
	}

	public BackZoneAdapter(Context context, int row, List<String> zones)
	{
		super(context, row, zones);
		rowLayoutId = row;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.zones = zones;
		// Read from assets once per adapter and applied only when a row is first inflated;
		// recycled rows keep the font.
		typeface = Typeface.createFromAsset(context.getResources().getAssets(),  "fonts/arial.ttf");

	}	 

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		ZoneViewHolder holder = null;

		if (row == null) {
			row = inflater.inflate(rowLayoutId, parent, false);

			holder = new ZoneViewHolder(row);
			row.setTag(holder);
			holder.zoneName.setTypeface(typeface);
		} else {
			holder = (ZoneViewHolder) row.getTag();
		}

		String zone = this.zones.get(position);
		holder.zoneName.setText(zone);

		return row;
	}
}
