/*
 * Loads and lists news for a given type and id in two network steps. syncCountries asks the
 * provider for the countries that have news, the fragment stores that list, and chooseCountry(0)
 * then requests the first country's news, whose JSON array replaces the adapter's data.
 * NewsAdapter is both the list adapter and the JSONAsyncActivity callback, telling replies apart
 * by JSON_COUNTRIES and JSON_NEWS, and it drives the fragment's progress indicator and empty-news
 * message. The nested FragmentNews builds its view once, holds the country list, and lets the user
 * switch country from a menu item or a picker dialog, both of which call chooseCountry. The public
 * scrolling field is shared: the fragment's scroll listener writes it, and getView passes it on
 * when loading images.
 */
package com.zennoria.soccer.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zennoria.Application;
import com.zennoria.soccer.R;
import com.zennoria.soccer.util.JSONAsyncActivity;
import com.zennoria.soccer.util.SoccerDateUtil;
import com.zennoria.soccer.util.SoccerProvider;
import com.zennoria.soccer.util.SoccerUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsAdapter extends BaseAdapter implements JSONAsyncActivity {
    private Context context;

    /**
     * Colour given to each news source, in the order sources are first seen.
     */
    private HashMap<String,Integer> coloresFuente;
    private Integer[] colores = {
            0xFF00CF00,
            0xFFCF0000,
            0xFF0000CF,
            0xFF00CFCF,
            0xFFCFCF00,
            0xFFCF00CF,
            0xFFCFCFCF,
            0xFF333333,
    };

    /**
     * Written by the fragment's scroll listener; getView reads it to tell the image loader whether
     * the list is flinging.
     */
    public int scrolling = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

    private SoccerDateUtil sdu;

    private FragmentNews fragment;
    private JSONArray news;

    /**
     * Saved by syncCountries and reused in the syncNews query, so syncCountries has to run first.
     */
    private String tipo, id;

    /**
     * Request codes that onJSONRetrieved uses to tell the two replies apart.
     */
    private final int JSON_COUNTRIES = 0;
    private final int JSON_NEWS = 1;

    public NewsAdapter(FragmentNews fragment) {
        super();
        this.context = fragment.getActivity();
        this.fragment = fragment;
    }

    /**
     * When the fragment has no view yet or anymore, the lookup throws and the change is skipped
     * silently.
     */
    private void progress(int visibility) {
        try {
            fragment.getView().findViewById(R.id.progressNews).setVisibility(visibility);
        } catch (Exception e) {
        }
    }

    /**
     * The first source gets colores[0], and each new one gets the entry at the current map size,
     * e.g. the third distinct source gets colores[2]; from the ninth source on, colores[0] is
     * reused.
     */
    private int getColorFuente(String fuente) {
        if(coloresFuente==null) {
            coloresFuente = new HashMap<String, Integer>();
            coloresFuente.put(fuente, colores[0]);
            return colores[0];
        }

        Integer color = coloresFuente.get(fuente);
        if(color==null) {
            int used = coloresFuente.size();
            color = used > colores.length -1 ? colores[0] : colores[used];

            coloresFuente.put(fuente, color);
        }
        return color;
    }

	/*** Parte de sincronizacion ****/

    public void syncCountries(String tipo, String id) {
        this.tipo = tipo;
        this.id = id;

        SoccerProvider provider = new SoccerProvider(context, new Bundle());
        // The country list query uses this type and id plus the code from SoccerUtils.getIsoCod.
        provider.syncJSON(this, JSON_COUNTRIES, "s=nwic&t="+tipo+"&i="+id+"&ic="+SoccerUtils.getIsoCod(context));
        progress(View.VISIBLE);
    }
    public void syncNews(String countryCod) {
        SoccerProvider provider = new SoccerProvider(context, new Bundle());
        // Uses the type and id saved by the last syncCountries call.
        provider.syncJSON(this, JSON_NEWS, "s=nw&t="+tipo+"&i="+id+"&ic="+countryCod);
        progress(View.VISIBLE);
    }

    /**
     * A failure of either request shows the empty-news message and hides the progress indicator.
     */
    @Override
    public void onJSONFailed(int request, String result) {
        fragment.setNoNews();
        progress(View.GONE);
    }

    @Override
    public void onJSONRetrieved(int request, String result) {
        switch (request) {
            // The country reply is stored, then the first country's news is requested;
            // chooseCountry handles an empty list.
            case JSON_COUNTRIES:
                progress(View.GONE);
                fragment.setCountries(result);
                chooseCountry(0);
                break;
            case JSON_NEWS:
                try {
                    progress(View.GONE);

                    // A reply that is not a JSON array throws before news is assigned, so the
                    // previous list stays and the empty message is shown.
                    news = new JSONArray(result);
                    notifyDataSetChanged();

                    if(news.length()>0)
                        fragment.onNewsChanged();
                    else
                        fragment.setNoNews();
                } catch (Exception e) {
                    e.printStackTrace();
                    fragment.setNoNews();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Index into the fragment's country list; with no countries, the empty message is shown and
     * the indicator is hidden instead of sending a request.
     */
    public void chooseCountry(int i) {
        if(fragment.countries.length==0) {
            fragment.setNoNews();
            progress(View.GONE);
        } else
            syncNews(fragment.getCountryCod(i));
    }

    /** Parte del list adapter **/

    @Override
    public int getCount() {
        return news == null ? 0 : news.length();
    }

    @Override
    public Object getItem(int position) {
        try {
            // Out-of-range positions return null.
            return news == null ? null : news.getJSONObject(position);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Shares the row whose position getView stored in the button's tag, as "source | category |
     * title. description url [ app name PRO link ]", where PRO appears only in the pro build.
     */
    private View.OnClickListener clickShare = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Context c = v.getContext();
            Integer position = (Integer)v.getTag(R.integer.tagChildPosition);
            try {
                JSONObject item = news.getJSONObject(position);
                String msg = item.optString("sr")+" | "+
                             item.optString("ct")+" | "+
                             item.optString("ti")+". "+
                             item.optString("ds")+" "+
                                item.optString("ur")+" [ "+
                             c.getString(R.string.app_name)+ " " + (Application.proVersion?"PRO":"")+" https://share.example/app ]";
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                sendIntent.setType("text/plain");
                c.startActivity(Intent.createChooser(sendIntent, c.getResources().getText(R.string.menu_share)));
            } catch (Exception e) {
                if(Application.debug)
                    e.printStackTrace();

            }
        }
    };

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Positions past the end get the recycled view back unchanged.
        if(position>getCount()-1)
            return convertView;
        // The date helper is created on the first bind and reused for every later row.
        if(sdu==null)
            sdu = new SoccerDateUtil(context);
        JSONObject item = (JSONObject)getItem(position);
        View v = convertView;

        if(v==null) {
            // Item del listview de noticias
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.news_item, null);

            View share = v.findViewById(R.id.newsShare);
            // The listener is attached once per inflated row; the tag is updated on every bind, so
            // a recycled share button refers to its current row.
            share.setTag(R.integer.tagChildPosition, position);
            share.setOnClickListener(clickShare);
        } else {
            v.findViewById(R.id.newsShare).setTag(R.integer.tagChildPosition, position);
        }
        int titleLength = item.optString("ti").length();
        // Long titles get smaller text: over 100 characters use 16sp, 61 to 100 use 20sp, and
        // shorter ones use 24sp, e.g. an 80-character title uses 20sp.
        int titleSize = titleLength > 100 ? 16 : (titleLength > 60 ? 20 : 24);

        TextView tv = (TextView)v.findViewById(R.id.newsTitle);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize);
        tv.setText(item.optString("ti"));
        // The shadow copy gets the same size and text, so it lines up with the title.
        tv = (TextView)v.findViewById(R.id.newsTitleShadow);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize);
        tv.setText(item.optString("ti"));
        ((TextView)v.findViewById(R.id.newsDescription)).setText(item.optString("ds"));
        tv = (TextView)v.findViewById(R.id.newsSource);
        tv.setText(item.optString("sr"));
        // Each source name keeps the same badge colour across rows.
        tv.setBackgroundColor(getColorFuente(item.optString("sr")));
        // If the date cannot be converted, the raw "dt" text is shown instead.
        try {
            ((TextView)v.findViewById(R.id.newsDate)).setText(sdu.toLocal(item.optString("dt")));
        } catch (Exception e) {
            ((TextView)v.findViewById(R.id.newsDate)).setText(item.optString("dt"));
        }

        String cat = item.optString("ct");
        // Category "t" is replaced by the localized news label; others are shown upper-cased as
        // they come.
        if(cat.equals("t"))
            cat = context.getString(R.string.menu_news);

        ((TextView)v.findViewById(R.id.newsCategory)).setText(cat.toUpperCase());

        ImageView img = (ImageView)v.findViewById(R.id.newsCountry);
        img.setImageResource(SoccerUtils.flagId(context,item.optString("ic")));


        // The "nocache:" prefix is added to the image URL; the last argument is true only while
        // the list is flinging.
        SoccerUtils.setImageViewUrlPicture(
                (ImageView)v.findViewById(R.id.newsImage),
                (ImageView)v.findViewById(R.id.newsImageDef),
                "nocache:"+item.optString("im"),
                0,
                scrolling == AbsListView.OnScrollListener.SCROLL_STATE_FLING);

        return( v );
    }

    public static class FragmentNews extends Fragment {
        /**
         * Default fragment position, stored under the "ID" key.
         */
        public static final int FRAGMENT_NEWS = -654;

        private View fView;
        private NewsAdapter adapter;
        private ListView listView;
        private Bundle args = null;
        /**
         * Entries of the form "code:name", filled by setCountries.
         */
        private String[] countries;

        public static final String TIPO = "com.zennoria.pro.soccer.fragmentnews.TIPO";
        public static final String ID = "com.zennoria.pro.soccer.fragmentnews.ID";

        public static FragmentNews getInstance(String tipo, int id) {
            return getInstance(tipo, id, FRAGMENT_NEWS);
        }
        public static FragmentNews getInstance(String tipo, int id, int fragmentPosition) {
            // Numeric ids are stored as text, so onCreateView can compare them with "0".
            return getInstance(tipo, ""+id,fragmentPosition);
        }

        public static FragmentNews getInstance(String tipo, String id, int fragmentPosition) {
            FragmentNews f = new FragmentNews();
            Bundle args = new Bundle();
            args.putString(TIPO, tipo);
            args.putString(ID, id);
            // The plain "ID" key holds the position and is separate from the ID constant key,
            // which holds the news id.
            args.putInt("ID",fragmentPosition);
            f.setArguments(args);
            return f;
        }

        public void onCreate( Bundle savedInstanceState ) {
            super.onCreate( savedInstanceState );
            setHasOptionsMenu(true);
        }

        public void setCountries(String reply) {
            // Entries have the form "code:name". An empty reply has no entries.
            countries = reply.equals("") ? new String[0] : reply.split("\\,");
        }
        public String getCountryCod(int index) {
            try {
                // Returns the part before the colon, e.g. "xx:Alpha" gives "xx"; a bad index or no
                // list gives "".
                return countries[index].split("\\:")[0];
            } catch (Exception e) {
                return "";
            }
        }

        public void setNoNews() {
            try {
                getView().findViewById(R.id.tvNoticiasSinDatos).setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Does nothing before onCreateView has built the list, so the countries are not requested
         * again while news are shown.
         */
        public void readCountry() {
            // Solamente leemos desde el sync si el listview existe y esta vacio
            if(listView!=null && listView.getCount()==0)
                adapter.syncCountries(
                    args.getString(TIPO),
                    args.getString(ID)
                );
        }

        public void onNewsChanged() {
            // Si la lista esta vacia mostramos el mensaje de que no existen noticias
            if(listView.getCount()==0)
                setNoNews();
            else {
                // The message of an earlier empty feed gives way to the news.
                fView.findViewById(R.id.tvNoticiasSinDatos).setVisibility(View.GONE);
                // The list scrolls back to the top.
                listView.setSelection(0);
            }
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int opc = item.getItemId();
            // Menu item ids from 100000 up map to country indexes, e.g. 100002 selects the third
            // country.
            if(opc>=100000) {
                adapter.chooseCountry(opc-100000);
                return true;
            }

            return super.onOptionsItemSelected(item);
        }

        public void showCountryPicker() {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View dialogView = getActivity().getLayoutInflater().inflate(R.layout.common_dialog, null);

            final AlertDialog dialog = builder.create();
            // The custom view is set with zero spacing on all sides.
            dialog.setView(dialogView, 0, 0, 0, 0);

            ListView list = (ListView)dialogView.findViewById(R.id.list);
            list.setAdapter(new BaseAdapter() {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View v = convertView;
                    if (v==null) {
                        v = getActivity().getLayoutInflater().inflate(R.layout.country_list_item, null);
                    }

                    String[] country = ((String)getItem(position)).split("\\:");
                    ImageView flag = (ImageView)v.findViewById(R.id.countryFlag);
                    flag.setImageResource(SoccerUtils.flagId(parent.getContext(), country[0]));
                    TextView name = (TextView)v.findViewById(R.id.countryName);
                    // An entry without a name part shows an empty name.
                    name.setText(country.length > 1 ? country[1].toUpperCase() : "");

                    return v;
                }
                @Override
                public long getItemId(int position) {
                    return position;
                }
                @Override
                public Object getItem(int position) {
                    try {
                        return countries[position];
                    } catch (Exception e) {
                        return null;
                    }
                }
                @Override
                public int getCount() {
                    return countries==null ? 0 : countries.length;
                }
            });
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                    // The row position in the dialog is the index in countries, because the
                    // dialog's adapter reads that array directly.
                    adapter.chooseCountry(position);
                    dialog.dismiss();
                }
            });

            ((TextView)dialogView.findViewById(R.id.title)).setText(R.string.menu_choosesource);
            dialogView.findViewById(R.id.titleContainer).setVisibility(View.VISIBLE);

            dialog.show();
        }

        @Override
        public View onCreateView( LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState ){
            // The view built on the first call is reused, together with its adapter and list. It
            // is first detached from any old parent so it can be attached again.
            if(fView!=null) {
                if(fView.getParent()!=null)
                    ((ViewGroup)fView.getParent()).removeView(fView);
                return fView;
            }
            fView = inflater.inflate(R.layout.news, null);
            args = this.getArguments();
            adapter = new NewsAdapter(FragmentNews.this);
            listView = (ListView)fView.findViewById(R.id.lvNoticias);
            listView.setAdapter(adapter);

            // Countries are fetched on creation only when the id is "0".
            if(args.getString(ID).equals("0"))
                readCountry();

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                    // Opens the item's "ur" link in a viewer.
                    JSONObject item = (JSONObject)adapter.getItem(position);
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(item.optString("ur")));
                    startActivity(intent);
                }
            });
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                    // Acts only on changes of state. Entering a fling cancels shield downloads,
                    // and going from a fling back to idle redraws the rows, so images are loaded
                    // again with the fling flag off.
                    if(adapter.scrolling != scrollState) {
                        if(scrollState == SCROLL_STATE_FLING)
                            SoccerUtils.cancelShieldsDownload();
                        if(adapter.scrolling == SCROLL_STATE_FLING && scrollState == SCROLL_STATE_IDLE)
                            adapter.notifyDataSetChanged();
                        adapter.scrolling = scrollState;
                    }
                }
                @Override
                public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                }
            });
            return fView;
        }
    }

}
