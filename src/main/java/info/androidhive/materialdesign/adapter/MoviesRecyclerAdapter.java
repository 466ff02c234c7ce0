/*
 * Binds movies to RecyclerView cards showing poster, title, a second line and a rating line. The
 * poster is fetched through the shared VolleySingleton image loader. What the second and third
 * lines show depends on the source id stored in LocalPreferences, which is read again on every
 * bind. Card taps are passed to the listener set with SetOnItemClickListener, together with the
 * adapter position.
 */
package info.androidhive.materialdesign.adapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

import info.androidhive.materialdesign.R;
import info.androidhive.materialdesign.model.Movie;
import info.androidhive.materialdesign.networkUtils.VolleySingleton;
import info.androidhive.materialdesign.utils.LocalPreferences;

import java.util.List;

public class MoviesRecyclerAdapter extends RecyclerView.Adapter<MoviesRecyclerAdapter.MovieViewHolder>{

	/**
	 * The list is held by reference, so the owner can add to it and then call
	 * notifyDataSetChanged. The one-argument constructor leaves it unset.
	 */
	List<Movie> movies;
    Context context;
    /**
     * Must be set through SetOnItemClickListener before any card is tapped, because onClick calls
     * it directly.
     */
    OnItemClickListener clickListener;
	// Constructor of the class
    public MoviesRecyclerAdapter(Context context){
        this.context = context;
    }
	public MoviesRecyclerAdapter(Context context, List<Movie> movies) {
		this.movies = movies;
		this.context = context;

	}

    /**
     * Finds the child views once per inflated row, so each later bind only sets their values. The
     * card itself is the click target.
     */
    class MovieViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private CardView cardItemLayout;

        private NetworkImageView posterView;
        private TextView nameView,genreView,ratingView;

        public MovieViewHolder(View itemView) {
            super(itemView);

            cardItemLayout = (CardView) itemView.findViewById(R.id.cardlist_item);
            cardItemLayout.setOnClickListener(this);

            posterView = (NetworkImageView) itemView.findViewById(R.id.img_movie_poster);
            nameView = (TextView) itemView.findViewById(R.id.txt_movie_name);
            genreView = (TextView) itemView.findViewById(R.id.txt_movie_line2);
            ratingView = (TextView) itemView.findViewById(R.id.txt_movie_rating);
            
        }

        @Override
        public void onClick(View v) {
                // getAdapterPosition reports where the item is now in the adapter, which can
                // differ from where it was laid out after the data changes.
                clickListener.onItemClick(v,getAdapterPosition());
        }
    }

	@Override
	public MovieViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent with attachToRoot false gives the card the parent's layout
        // params, while RecyclerView attaches the view itself.
        View view = LayoutInflater.from(parent.getContext()).
                inflate(R.layout.recyclerlist_item,parent,false); // Inflating the layout

        return new MovieViewHolder(view);
    }

	@Override
	public void onBindViewHolder(MovieViewHolder viewHolder, int position) {
        Movie movie_details = movies.get(position);

        // The loading image shows while the request runs and the no_image drawable shows if the
        // URL fails.
        viewHolder.posterView.setDefaultImageResId(R.drawable.loading);
        viewHolder.posterView.setErrorImageResId(R.drawable.no_image);
        viewHolder.posterView.setImageUrl(movie_details.getMediumCoverImage(),
                VolleySingleton.getInstance(context).getImageLoader());

        viewHolder.nameView.setText(movie_details.getTitle());

        // A genre list prints as "[Action, Drama]". Stripping the brackets gives "Action, Drama",
        // so the line reads the year, a newline, then "Action, Drama".
        if (!movie_details.getGenres().isEmpty()){
            viewHolder.genreView.setText(String.format("%s\n%s",movie_details.getYear(),
                    movie_details.getGenres().toString().replace("[","").replace("]","")));
        }
        else
            viewHolder.genreView.setText(movie_details.getYear());

		// Source id 0 shows "IMDb " plus the rating, e.g. "IMDb 7.5". Any other source puts the
		// seed value in the rating view and overwrites the genre line with the leech value.
		if (new LocalPreferences(context).getSourceID().intValue() == 0)
			viewHolder.ratingView.setText(String.format("IMDb %s",movie_details.getRating()));
		else
		{
			viewHolder.ratingView.setText(movie_details.getSeed());
			viewHolder.genreView.setText(movie_details.getLeech());
		}

	}

	@Override
	public int getItemCount() {
        return movies.size();
	}

    /**
     * Replaces any earlier listener. Only one listener is kept.
     */
    public void SetOnItemClickListener(OnItemClickListener itemClickListener) {
        clickListener = itemClickListener;
    }

    public interface OnItemClickListener {
        public void onItemClick(View view , int position);
    }
}
