/*
 * Searches a chosen torrent or movie source for a typed query and shows the hits as cards in a
 * RecyclerView. The Filter from getFilter drives the flow: its background step calls findMovies,
 * which builds a source-specific request, fetches it with OkHttp and hands the body to one of
 * three parsers. Its publish step then passes the resulting list to setData. Rows are bound from
 * that list, and a tap stores the movie in YTSApplication.selectedMovie before opening
 * DetailActivity. The source type is read from RequestManager at construction and afterwards only
 * through updateSource.
 */
package info.androidhive.materialdesign.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.picasso.Picasso;

import info.androidhive.materialdesign.Constants;
import info.androidhive.materialdesign.R;
import info.androidhive.materialdesign.YTSApplication;
import info.androidhive.materialdesign.activity.DetailActivity;
import info.androidhive.materialdesign.activity.MainActivity;
import info.androidhive.materialdesign.model.Movie;
import info.androidhive.materialdesign.model.MovieModel;
import info.androidhive.materialdesign.networkUtils.RequestManager;
import info.androidhive.materialdesign.utils.LocalPreferences;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

import org.jsoup.Jsoup;

public class SearchRecyclerAdapter extends RecyclerView.Adapter<SearchRecyclerAdapter.MovieViewHolder> implements Filterable {
    private static final String TAG =  SearchRecyclerAdapter.class.getSimpleName();

    Context context;
    /**
     * Replaced wholesale by setData, so after a search it is the very list the filter produced.
     */
    List<Movie> movies = new ArrayList<>();
    /**
     * Created on the first getFilter call and reused afterwards.
     */
    private Filter filter;
    OnItemClickListener clickListener;
    /**
     * One client serves every search this adapter runs.
     */
    private okhttp3.OkHttpClient client;
    /**
     * Cached source that picks the URL, the parser and the detail flag; it stays as it is until
     * updateSource is called.
     */
    private RequestManager.SourceType sourceType;


    public SearchRecyclerAdapter(Context context) {
        this.context = context;
        client = new okhttp3.OkHttpClient();
        sourceType = RequestManager.getSourceType(context);

    }

    @Override
    public MovieViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerlist_item, parent, false);
        return new MovieViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MovieViewHolder holder, final int position) {
        final Movie movie = movies.get(position);
        // A null cover URL collapses the poster instead of leaving an empty slot; otherwise
        // Picasso shows a loading image and falls back to a no-image drawable on failure.
        if(movie.getMediumCoverImage() == null)
            holder.posterView.setVisibility(View.GONE);
        else {
            holder.posterView.setVisibility(View.VISIBLE);
            Picasso.with(context)
                    .load(movie.getMediumCoverImage())
                    .placeholder(R.drawable.loading)
                    .error(R.drawable.no_image)
                    .into(holder.posterView);
        }
        holder.nameView.setText(movie.getTitle());

        if(movie.getGenres() == null || movie.getGenres().isEmpty())
            holder.genreView.setText(movie.getYear());
        else {
            // The genre list's toString gives "[Action, Drama]", so stripping the brackets yields
            // for example "2010\nAction, Drama".
            holder.genreView.setText (
                    String.format("%s\n%s",
                            movie.getYear(),
                            movie.getGenres().toString().replace("[", "").replace("]", "")));
        }
        // Source ID 0 shows the IMDb rating; any other source shows the size here and overwrites
        // the year and genre line with seed and leech counts.
        if(new LocalPreferences(context).getSourceID() == 0) {
            holder.ratingView.setText(String.format("IMDb %s",movie.getRating()));
        } else {
            // Html.fromHtml renders the b tags as bold labels; a missing size entry is formatted
            // as "null".
            Spanned  sized= Html.fromHtml(String.format("<b>Size:</b> %s",movie.getAdditionalProperties().get(Constants.KEY_SIZE)));
            holder.ratingView.setText(sized);
            Spanned  seeds_leaches= Html.fromHtml(String.format("<b>Seeds:</b> %s&emsp;<b>Leeches:</b> %s",movie.getSeed(),movie.getLeech()));
            holder.genreView.setText(seeds_leaches);
        }
        holder.cardItemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the position at click time rather than the bound one, because setData can
                // swap the list after this row was bound; a row on its way out has none.
                if (holder.getAdapterPosition() == RecyclerView.NO_POSITION)
                    return;
                // The chosen movie is handed on through a static field rather than the Intent, so
                // it is set before showDetailView starts the activity.
                YTSApplication.selectedMovie = movies.get(holder.getAdapterPosition());
                showDetailView();
            }
        });
    }

    private void showDetailView() {
        // Only YTS_SOURCES marks the movie as having details; every other source clears the flag,
        // so a selection never keeps a value from an earlier source.
        switch (sourceType) {
            case YTS_SOURCES:
                YTSApplication.selectedMovie.isDetailAvailible = true;
                break;
            default:
                YTSApplication.selectedMovie.isDetailAvailible = false;
                break;
        }
        // The intent carries no extras; the selection travels only through
        // YTSApplication.selectedMovie.
        Intent intent = new Intent(context,DetailActivity.class);
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return movies.size();
    }


    @Override
    public Filter getFilter() {
        if(filter == null)
        {
            filter=new Filter()
            {
                @Override
                protected FilterResults performFiltering(CharSequence constraint)
                {
                    FilterResults filterResults = new FilterResults();
                    // Android's Filter runs this step on a worker thread, which is why the
                    // blocking network call in findMovies can happen here. A null or empty query
                    // skips the search and leaves count at 0. The cast requires the adapter's
                    // context to be MainActivity.
                    if(constraint!=null && !(constraint.toString().isEmpty()))
                    {
                        ((MainActivity) context).toggleSearchProgress(MainActivity.SHOW_SEARCH_PROGRESS);

                        List<Movie> foundMovies = findMovies(constraint.toString());
                        filterResults.values=foundMovies;
                        filterResults.count=foundMovies.size();
                    }
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence contraint, FilterResults results) {
                    List<Movie> search = new ArrayList<>();
                    // Count 0 covers an empty query, a failed search and a search with no hits,
                    // and all three clear the list.
                    if(results!=null && results.count>0) {
                        search = (List<Movie>) results.values;
                    }
                    setData(search);
                    // 124 hides the search progress
                    ((MainActivity) context).toggleSearchProgress(124);
                }
            };
        }
        return filter;
    }

    public void setData(List<Movie> data) {
        // The old size is taken before the swap so the removal notice covers the old rows; with 10
        // old and 3 new results it removes positions 0 to 9, then inserts 0 to 2.
        int size = this.movies.size();
        // This empties the list object that the previous setData call received.
        this.movies.clear();
        this.movies =  data;
        notifyItemRangeRemoved(0, size);
        notifyItemRangeInserted(0, data.size());
    }



    private List<Movie> findMovies(String query) {
        String url;
        Request request=null;
        List<Movie> movies = new ArrayList<>();
        try {
                // Each branch builds the request for one source; the last branch handles every
                // type not matched above.
                if(sourceType == RequestManager.SourceType.PIRATEBAY_TORRENT_SOURCE) {
                    // URLEncoder turns spaces into plus signs, which are replaced by %20 because
                    // the query sits in a path segment here; an empty query becomes "*", though
                    // performFiltering never passes one.
                    url = "https://www.thepiratebay.org/search/" + (query.isEmpty() ? "*" : URLEncoder.encode(query, "UTF-8").replace("+", "%20")) + "/0/7/201";
                    request = new Request.Builder()
                            .url(url)
                            .addHeader("User-agent", "text/html")
                            .addHeader("Cookie", "lw=s")
                            .build();
                } else if(sourceType == RequestManager.SourceType.EXTRATORRENT_SOURCES) {
                    url = "http://extratorrents.ch/advanced_search/?page=1&with=" + URLEncoder.encode(query, "UTF-8") + "&s_cat=4&size_type=b";
                    request = new Request.Builder()
                            .url(url).build();
                } else {
                    url = "https://yts.ag/api/v2/list_movies.json?query_term=" + URLEncoder.encode(query, "UTF-8");
                    request = new Request.Builder()
                            .url(url).build();

                }

            Log.d(TAG,"url: " + url);

            // execute blocks until the response arrives, so findMovies must not run on the main
            // thread.
            Response response = client.newCall(request).execute();
            // A response outside 200 to 299 is closed and turned into an exception, which the
            // catch below absorbs, so the caller gets an empty list.
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("Unexpected code " + response);
            }

            if(sourceType == RequestManager.SourceType.PIRATEBAY_TORRENT_SOURCE) {
                movies.addAll(parsePbayMovies(response.body().string()));
            } else if(sourceType == RequestManager.SourceType.EXTRATORRENT_SOURCES) {
                movies.addAll(parseEXTMovies(response.body().string()));
            } else {
                movies.addAll(parseYTSMovies(response.body().string()));
            }

        }catch (Exception e) {
            // Any failure, including a parser throwing, leaves the list empty, because addAll is
            // reached only after a parser returns.
            e.printStackTrace();
        }
        return movies;
    }

    private List<Movie> parseEXTMovies(String html) {
        List<Movie> movieList = new ArrayList<>();
        org.jsoup.nodes.Document doc = Jsoup.parse(html);
        // Only table rows whose class contains "tl" are treated as results.
        org.jsoup.select.Elements movies = doc.select("tr[class*=tl]");
        for(int i = 0; i< movies.size(); i++) {
            org.jsoup.nodes.Element movie = movies.get(i);
            org.jsoup.select.Elements movieAttrs = movie.select("td");
            Movie mi =new Movie();
            // The title uses a regex match on the link and the URL a substring match; if several
            // links match, text() joins their texts.
            mi.setTitle(movie.select("a[href~=/torrent/]").text());
            mi.setUrl(movie.select("a[href*=/torrent/]").attr("href"));
            mi.setMagnetLink(movie.select("a[href*=magnet:?]").attr("href"));
            // Every matched row needs at least seven cells, since cells 4, 5 and 6 hold size,
            // seeds and leeches; a shorter row throws and the whole search comes back empty.
            mi.setAdditionalProperty(Constants.KEY_SIZE,movieAttrs.get(4).text());
            mi.setSeed(movieAttrs.get(5).text());
            mi.setLeech(movieAttrs.get(6).text());
            movieList.add(mi);
        }
        return movieList;
    }

    private List<Movie> parsePbayMovies(String html) {
        List<Movie> movieList = new ArrayList<>();
        org.jsoup.nodes.Document doc = Jsoup.parse(html);
        // Every tr on the page is taken, so every row past the header must have the result layout.
        org.jsoup.select.Elements movies = doc.select("tr");
        // row 0 is the table header
        for(int i = 1; i< movies.size(); i++) {
            org.jsoup.nodes.Element movie = movies.get(i);
            org.jsoup.select.Elements movieAttrs = movie.select("td");
            Movie mi =new Movie();
            // Cell 1 holds the title; the same seven-cell rule as in the other HTML parser applies
            // here.
            mi.setTitle(movieAttrs.get(1).text());
            // The torrent link is relative, so the site's host is prefixed to it.
            mi.setUrl("https://www.thepiratebay.org"+movie.select("a[href*=/torrent/]").attr("href"));
            mi.setMagnetLink(movie.select("a[href*=magnet:?]").attr("href"));
            mi.setAdditionalProperty(Constants.KEY_SIZE,movieAttrs.get(4).text());
            mi.setSeed(movieAttrs.get(5).text());
            mi.setLeech(movieAttrs.get(6).text());
            movieList.add(mi);
        }
        return movieList;


    }

    private List<Movie> parseYTSMovies(String json) {
        List<Movie> movieList = new ArrayList<>();
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            // Jackson maps the JSON onto MovieModel; a response without data or without movies
            // gives an empty list, and malformed JSON is caught here and also returns an empty
            // list.
            MovieModel  ms = objectMapper.readValue(json,MovieModel.class);
            if( ms.getData() != null)
            if (ms.getData().getMovies() != null)
                movieList.addAll(ms.getData().getMovies());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return movieList;
    }

    public void updateSource() {
        // Call this after the source preference changes; until then searches and the detail flag
        // use the old source.
        sourceType = RequestManager.getSourceType(context);
    }

    /**
     * Looks up each row's views once when the row is inflated, so binding does no view searches.
     */
    class MovieViewHolder extends RecyclerView.ViewHolder {
        private CardView cardItemLayout;
        private ImageView posterView;
        private TextView nameView,genreView,ratingView;

        public MovieViewHolder(View itemView) {
            super(itemView);
            cardItemLayout = (CardView) itemView.findViewById(R.id.cardlist_item);
            posterView = (ImageView) itemView.findViewById(R.id.img_movie_poster);
            nameView = (TextView) itemView.findViewById(R.id.txt_movie_name);
            genreView = (TextView) itemView.findViewById(R.id.txt_movie_line2);
            ratingView = (TextView) itemView.findViewById(R.id.txt_movie_rating);
        }
    }

    public void SetOnItemClickListener(final OnItemClickListener itemClickListener){
        clickListener=itemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

}
