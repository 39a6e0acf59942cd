/*
 * Binds a list of language choices to dialog rows, each showing a flag image and a language name.
 * Every entry is a pair of resource ids: the first is a drawable and the second a string. Rows are
 * recycled through a tagged holder, and the divider is hidden on the last row so the list ends
 * without a trailing line.
 */
package se.tormevik.stadsbiljetten.settings;

import android.content.Context;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import se.tormevik.stadsbiljetten.R;
import se.cytatia.resourceutil.TypefaceUtil;

public class LanguageAdapter extends ArrayAdapter<Pair<Integer, Integer>> {
	private Context context;
	private int layoutResourceId;
	private List<Pair<Integer, Integer>> data;

	private LayoutInflater inflater;

	/**
	 * The same list goes to the superclass and to the local field, so the count and the rows bound
	 * in getView come from one source.
	 */
	public LanguageAdapter(Context context, int layoutResourceId, List<Pair<Integer, Integer>> data) {
		super(context, layoutResourceId, data);

		this.context = context;
		this.layoutResourceId = layoutResourceId;
		this.data = data;
		inflater = LayoutInflater.from(context);

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A new row has its child views looked up once and cached in the tag; a recycled row
		// reuses that cache, so every row is rebuilt from the holder.
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(layoutResourceId, null);
			holder = new ViewHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.dialog_settings_language_row_name);
			holder.flagView = (ImageView) convertView.findViewById(R.id.dialog_settings_language_row_image);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Both halves of the pair are resource ids and are resolved through the context here, not
		// stored as ready-made text or images.
		Pair<Integer, Integer> item = data.get(position);
		holder.flagView.setImageDrawable(context.getResources().getDrawable(item.first));
		String title = context.getString(item.second);
		holder.nameView.setText(title);
		holder.nameView.setTypeface(TypefaceUtil.getTypeface(getContext()));


		// Only the last position hides the divider. Every other row sets it visible again, because
		// a recycled last row would otherwise keep it hidden.
		if (position == data.size() - 1) {
			convertView.findViewById(R.id.divider).setVisibility(View.GONE);
		} else {
			convertView.findViewById(R.id.divider).setVisibility(View.VISIBLE);
		}



		return convertView;

	}

	static class ViewHolder {
		ImageView flagView;
		TextView nameView;
	}



}
