/*
 * Shows one news item passed in through intent extras and can open its link. onCreate fills the
 * title, body, date and creator views and stores the link and source. onStart then sets the source
 * as the window title, and openLink opens the stored link with an ACTION_VIEW intent.
 */
package com.zennoria.soccer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class NewsBody extends Activity {
    public static final String TITLE = "com.zennoria.pro.soccer.newbody.TITLE";
    public static final String DESCRIPTION = "com.zennoria.pro.soccer.newbody.DESCRIPTION";
    public static final String LINK = "com.zennoria.pro.soccer.newbody.LINK";
    public static final String CREATOR = "com.zennoria.pro.soccer.newbody.CREATOR";
    public static final String DATE = "com.zennoria.pro.soccer.newbody.DATE";
    public static final String IMAGE = "com.zennoria.pro.soccer.newbody.IMAGE";
    public static final String SOURCE = "com.zennoria.pro.soccer.newbody.SOURCE";

    private String link;
    private String source;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_body);

        Bundle b = getIntent().getExtras();

        ((TextView) findViewById(R.id.tvTitle)).setText(b.getString(TITLE));
        ((TextView) findViewById(R.id.tvBody)).setText(b.getString(DESCRIPTION));
        ((TextView) findViewById(R.id.tvDate)).setText(b.getString(DATE));
        // If setting the creator throws, its view is hidden instead.
        try {
            ((TextView) findViewById(R.id.tvCreator)).setText(b.getString(CREATOR));
        } catch (Exception e) {
            findViewById(R.id.tvCreator).setVisibility(View.GONE);
        }

        // The image view is always hidden; the IMAGE extra is never read.
        findViewById(R.id.ivImage).setVisibility(View.GONE);

        link = b.getString(LINK);
        source = b.getString(SOURCE);
    }

    /**
     * The title is set on every start, after onCreate has stored source.
     */
    @Override
    protected void onStart() {
        super.onStart();
        setTitle(source);
    }

    /**
     * Takes a View so it can serve as a click handler; it uses the link stored in onCreate.
     */
    public void openLink(View v) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));

        startActivity(i);
    }

}
