/*
 * Adapts a list of Movie objects for a ListView-style widget, with one row per movie showing its
 * title and an "imdb Rating " label. Rows are reused when the widget offers one. The poster view
 * is only cleared, never loaded.
 */
package info.androidhive.materialdesign.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import info.androidhive.materialdesign.R;
import info.androidhive.materialdesign.model.Movie;

import java.util.List;

public class MoviesListAdapter extends BaseAdapter{

	/**
	 * This is the caller's list object, not a copy, so changes to it show up on the next layout
	 * pass.
	 */
	private List<Movie> movies_list;
	
	private Context context;
	
	public MoviesListAdapter(Context context, List<Movie> moviesList) {
		this.context = context;
		this.movies_list = moviesList;
	}
	
	@Override
	public int getCount() {
		return movies_list.size();
	}

	@Override
	public Object getItem(int pos) {
		return movies_list.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		// The row id is just the position, so ids are not stable when the list order changes.
		return pos;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
	
		// The widget passes a recycled row here when it has one, so a layout is inflated only when
		// none is offered.
		if(convertView == null) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.recyclerlist_item, null);
		}
		
		NetworkImageView thumbNail = (NetworkImageView) convertView.findViewById(R.id.img_movie_poster);
		TextView movieName = (TextView) convertView.findViewById(R.id.txt_movie_name);
		TextView rating = (TextView) convertView.findViewById(R.id.txt_movie_rating);
		Movie m = movies_list.get(pos);
		// Clears any image a recycled row still shows from the movie it held before.
		thumbNail.setImageDrawable(null);
		movieName.setText(m.getTitle());
		rating.setText("imdb Rating " + m.getRating());
		return convertView;
	}

}
