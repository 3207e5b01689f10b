/*
 * Loads team shield bitmaps into ImageViews or widget RemoteViews by checking an in-memory cache,
 * then a file in the app cache directory, then the network. download and downloadToWidget queue
 * elements in two concurrent maps, keyed by ImageView or by file id, and start the single shared
 * AsyncTask when it is not running. The task drains the map chosen by mWidgetId on a worker
 * thread. It hands each bitmap back through publishProgress to onShieldDownloaded on the UI
 * thread. Two view tags, to-process and processed, record which file id each ImageView wants and
 * which it already shows, so late results for an older url are dropped.
 */
package com.zennoria.soccer.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.zennoria.BitmapCacher;
import com.zennoria.HttpUtil;
import com.zennoria.soccer.R;
import com.zennoria.soccer.WidgetMatches;

import java.io.File;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ShieldDownload
{
    private BitmapCacher bitmapCache;
    private HttpUtil httpUtil;
    /**
     * Pending ImageView loads with one entry per view, so a newer request for the same view
     * replaces the url of its queued element instead of adding a second one.
     */
    private Map<ImageView, ShieldDownloadElement> tasks;
    /**
     * The only download task. An AsyncTask can run just once, so a FINISHED instance is replaced
     * by a new one before the next start.
     */
    private ShieldDownloadTask downloadTask;
    private Context mContext;
    private int mShortAnimationDuration;
    /**
     * A non-zero value selects widget mode: the task drains widgetTasks, and getTasksCount reports
     * that map instead of tasks.
     */
    private int mWidgetId = 0;
    /**
     * Pending widget loads keyed by calcId of the url; a second request for an id that is already
     * queued returns without queueing.
     */
    private Map<String, ShieldDownloadElement> widgetTasks;
    /**
     * Disk cache folder set by getCacheDirectory; the files inside are named by calcId.
     */
    public File cacheDir;
    /**
     * When true, every request shows the default image, and loadCacheFromDisk reports true without
     * loading anything.
     */
    public boolean noShields = false;

    public ShieldDownload(Context context)
    {
        initialize(context);
    }

    /**
     * Widget-mode constructor; passing 0 behaves like the one-argument form.
     */
    public ShieldDownload(Context context, int widgetId)
    {
        mWidgetId = widgetId;
        initialize(context);
    }

    private void initialize(Context context)
    {
        this.mContext = context;
        // The background task takes and removes elements while the UI thread adds them.
        tasks = new ConcurrentHashMap<ImageView, ShieldDownloadElement>();
        widgetTasks = new ConcurrentHashMap<String, ShieldDownloadElement>();
        bitmapCache = new BitmapCacher(500);
        httpUtil = new HttpUtil();
        mShortAnimationDuration = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
        // parent must be set before the task runs, because onProgressUpdate forwards each result
        // through it.
        downloadTask = new ShieldDownloadTask();
        downloadTask.parent = this;
        getCacheDirectory(context);
    }

    public void clear(boolean resetLogos)
    {
        bitmapCache.clear(resetLogos);
        // Asks for a collection once the memory cache is emptied, so the dropped bitmaps can be
        // reclaimed.
        System.gc();

    }

    public void cancel()
    {
        // Only the ImageView queue is emptied. A running task then finds an empty map and ends
        // after its idle wait, and widgetTasks is left untouched.
        tasks.clear();
    }

    public int getCachedCount()
    {
        return bitmapCache.count();
    }

    public int getTasksCount()
    {
        return (mWidgetId != 0 ? widgetTasks.size() : tasks.size());
    }

    /**
     * Drops any queued load for iv and shows defImg, either by revealing ivout through fadeDefault
     * or by setting the image on iv directly.
     */
    private void doDefault(ImageView iv, ImageView ivout, int defImg)
    {
        tasks.remove(iv);
        if (ivout != null)
            fadeDefault(iv, ivout);
        else
            iv.setImageResource(defImg);
    }

    public void download(ImageView iv, ImageView ivout, String url, int defImg, int teamId, boolean checkExcluded)
    {
        download(iv, ivout, url, defImg, teamId, checkExcluded, false);
    }

    /**
     * Resolves url for iv at the first source that decides it: shields off or an excluded team
     * give the default, a memory hit is shown at once, justCache stops there, and otherwise a
     * queued element is created or retargeted. ivout, when given, is the companion view that
     * fadeDefault reveals for the default image and that fadeImageViews cross-fades away.
     */
    public void download(ImageView iv, ImageView ivout, String url, int defImg, int teamId, boolean checkExcluded, boolean justCache)
    {

        String fileId = calcId(url);
        // Both tags hold this id only after it has been fully shown, so a repeat call for an
        // already bound view does nothing. Appending "" turns an unset tag into the text null,
        // which never equals a file id.
        if (!(fileId.equals(iv.getTag(R.integer.tagImageViewToProcess) + "") && fileId.equals(iv.getTag(R.integer.tagImageViewProcessed) + "")))
        {
            // Recorded first so that onShieldDownloaded can discard results for any earlier url on
            // this view.
            iv.setTag(R.integer.tagImageViewToProcess, fileId);

            if (noShields || url.equals("") || (checkExcluded && SoccerUtils.getDBU(iv.getContext()).isNoShield(teamId))) // if disabled or empty shield set default image
            {
                tasks.remove(iv);
                doDefault(iv, ivout, defImg);
                // Marking it processed makes the next call with the same url return at the first
                // check.
                iv.setTag(R.integer.tagImageViewProcessed, fileId);
                return;
            }

            Bitmap bitmap = bitmapCache.get(fileId);
            if (bitmap != null) // no task if bitmap is in memory cache
            {
                tasks.remove(iv);
                iv.setImageBitmap(bitmap);
                iv.setTag(R.integer.tagImageViewProcessed, fileId);

                if (ivout != null)
                    fadeFinish(iv, ivout);

                return;
            }

            // justCache consults memory only. On a miss the view gets the default and both tags
            // are cleared, so a later full call is not skipped by the first check.
            if (justCache)
            {
                tasks.remove(iv);
                if (!fileId.equals(iv.getTag(R.integer.tagImageViewProcessed) + ""))
                {
                    doDefault(iv, ivout, defImg);
                    iv.setTag(R.integer.tagImageViewProcessed, "");
                    iv.setTag(R.integer.tagImageViewToProcess, "");
                }
                return;
            }

            // put this download on the map task list by his ImageView used as "key"
            ShieldDownloadElement element = tasks.get(iv);

            if (element != null) // check if same ImageView is already in download task list
            {
                if (element.url.equals(url))
                    return;
                else
                {
                    // Retargets the queued element. The worker compares element.url with the url
                    // it just fetched, refetches when they differ and publishes nothing for the
                    // old one.
                    element.url = url;
                    element.defResource = defImg;
                    return;
                }
            }

            // The element's constructor already shows defImg, so the view holds the default while
            // it waits.
            element = new ShieldDownloadElement(this, iv, ivout, url, defImg, checkExcluded);
            tasks.put(iv, element);

            AsyncTask.Status status = downloadTask.getStatus();
            if (status != AsyncTask.Status.RUNNING) // create new task only if is not running; only one download task exists
            {
                if (status == AsyncTask.Status.FINISHED)
                {
                    downloadTask = new ShieldDownloadTask(); // if finished create a new task object and execute again
                    downloadTask.parent = this;
                }
                // From Honeycomb on, the thread pool is named explicitly; plain execute would use
                // the serial executor there.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                    downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    downloadTask.execute();
            }
        }
    }

    /**
     * Widget counterpart of download: it writes straight to rv when shields are off, the team is
     * excluded or the bitmap is in memory, and otherwise queues one element per file id. The
     * exclusion check always applies here, and the default is always the empty shield.
     */
    public void downloadToWidget(RemoteViews rv, int resourceId, String url, int teamId)
    {
        if (noShields || url.equals("") || SoccerUtils.getDBU(mContext).isNoShield(teamId))
        {
            rv.setImageViewResource(resourceId, R.drawable.empty_shield);
            return;
        }

        ShieldDownloadElement element;
        String fileId = calcId(url);
        Bitmap bitmap = bitmapCache.get(fileId);
        if (bitmap != null)
        {
            // A hit drops any element queued for this id, so a worker that has not reached it yet
            // will not load it again.
            widgetTasks.remove(fileId);
            rv.setImageViewBitmap(resourceId, bitmap);
        }
        else
        {
            element = widgetTasks.get(fileId);
            if (element != null)
            {
                // An element for this id is already queued, and this call's rv is not added to it.
                return;
            }

            element = new ShieldDownloadElement(this, rv, resourceId, url);
            widgetTasks.put(fileId, element);

            AsyncTask.Status status = downloadTask.getStatus();
            if (status != AsyncTask.Status.RUNNING) // create new task only if is not running; only one download task exists
            {
                if (status == AsyncTask.Status.FINISHED)
                {
                    downloadTask = new ShieldDownloadTask(); // if finished create a new task object and execute again
                    downloadTask.parent = this;
                }
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                    downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    downloadTask.execute();
            }
        }
    }

    /**
     * The worker shared by all requests of one ShieldDownload. Progress values are (element,
     * bitmap, fileId) and reach onShieldDownloaded on the UI thread.
     */
    private class ShieldDownloadTask extends AsyncTask<Void, Object, Void>
    {
        ShieldDownload parent;

        @Override
        protected void onProgressUpdate(Object... values) {
            super.onProgressUpdate(values);
            parent.onShieldDownloaded((ShieldDownloadElement)values[0], (Bitmap)values[1], (String)values[2]);
        }

        @Override
        protected void onPreExecute() 
        {
            super.onPreExecute();
        }

        /**
         * Works through the queue until it stays empty. Each pass removes the element handled in
         * the previous pass, takes any remaining element and resolves its current url from memory,
         * disk or network.
         */
        protected Void doInBackground(Void... params)
        {
            Map<?, ShieldDownloadElement> queue;
            if (mWidgetId != 0)
                queue = widgetTasks;
            else
                queue = tasks;

            // An empty queue at start skips the loop, so the task ends at once.
            Boolean finish = queue.size() == 0;

            ShieldDownloadElement element = null;

            while (!finish) // this loop is for download tasks and for bitmap loads too.
            {
                try
                {
                    // Removal waits until the next pass. While an element is being fetched,
                    // download still finds it in tasks and updates its url instead of queueing a
                    // duplicate.
                    if (element != null)
                    {
                        if (mWidgetId != 0)
                            widgetTasks.remove(element.fileId);
                        else
                            queue.remove(element.iv);
                    }

                    // the previous element is already removed; forget it in case the queue is empty
                    element = null;
                    // A ConcurrentHashMap has no defined order, so requests are not served in
                    // arrival order. On an empty map next throws, and the catch below swallows it.
                    element = queue.values().iterator().next();

                    String urlRef = "";

                    while (!urlRef.equals(element.url)) // avoid download (and widget load) if more recent url has arrived
                    {
                        // Snapshot of the url, because download may replace element.url from the
                        // UI thread at any moment.
                        urlRef = element.url;
                        // A nocache: url skips the memory cache both on read and on store, and
                        // loadBitmap then builds an RGB_565 copy.
                        boolean isNoCache = urlRef.startsWith("nocache:");
                        String fileId = calcId(urlRef);

                        Bitmap bitmap = null;

                        if (!isNoCache)
                        {
                            bitmap = bitmapCache.get(fileId);
                        }

                        if (bitmap == null) // try get bitmap from file disk cache
                        {
                            // Disk entries are keyed only by calcId, so urls that give the same id
                            // read and write the same file.
                            File f = new File(cacheDir, fileId);
                            bitmap = loadBitmap(f, fileId, !isNoCache, !isNoCache);

                            if (bitmap == null && element.url.equals(urlRef)) // only download if the url hasn't changed meanwhile
                            {
                                try // try get bitmap from network
                                {
                                    String path = urlRef;
                                    // Strips the 8-character nocache: prefix to get the real
                                    // address.
                                    if (isNoCache)
                                        path = path.substring(8);
                                    // Writes straight into the cache file. Any failure is printed
                                    // and leaves bitmap null, so nothing is published for this
                                    // url.
                                    httpUtil.URLToFile(new URL(path), f);
                                    // Decoding is skipped if the url changed during the transfer;
                                    // the file stays on disk for a later request.
                                    if (element.url.equals(urlRef))
                                        bitmap = loadBitmap(f, fileId, !isNoCache, !isNoCache);
                                }
                                catch (Exception ex)
                                {
                                    ex.printStackTrace();
                                }
                            }
                        }

                        if (bitmap != null && element.url.equals(urlRef)) // publish only if the url hasn't changed meanwhile
                        {
                            publishProgress(element, bitmap, fileId);
                        }
                    }
                }
                catch (Exception e)
                {
                }

                // The element just handled is still in the map, so the loop runs once more to
                // remove it before the queue can count as empty.
                finish = queue.size() == 0;

                if (finish)
                {
                    for (int i = 0; i < 5; i++) // loop for 0.35 seconds waiting if some more task is added
                    {
                        try
                        {
                            Thread.sleep(70);
                            finish = queue.size() == 0;
                            if (!finish)
                                break;
                        }
                        catch (Exception e)
                        {
                            break;
                        }
                    }
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) 
        {
            super.onPostExecute(result);
            // An element queued after the loop ended found this task still RUNNING and started none.
            if (getTasksCount() > 0)
            {
                // parent is handed on so the new task forwards its progress to the same
                // ShieldDownload.
                downloadTask = new ShieldDownloadTask();
                downloadTask.parent = parent;
                downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
            if (mWidgetId != 0)
            {
                // In widget mode this call is made at the end of every run, even when a follow-up
                // task was just started.
                WidgetMatches.setWidgetActionCallDatachanged(mContext, mWidgetId);
            }
        }

    }

    public static String calcId(String url)
    {
        String fileId = "";
        if (!(url.equals("") || url.equals("nocache:")))
        {
            fileId = url.replace("?widget&", "");
            // Math.max keeps urls shorter than 20 characters whole instead of throwing.
            fileId = fileId.substring(Math.max(0, fileId.length() - 20));
            fileId = fileId.replace("/", "");
        }
        return fileId;
    }

    /**
     * Points cacheDir at ws/images under the app cache directory, creating any missing folders.
     */
    private void getCacheDirectory(Context context)
    {
        String cdir = context.getCacheDir().toString();
        cacheDir = new File(cdir + "/ws/images/");
        if (!cacheDir.exists())
            cacheDir.mkdirs();
    }

    /**
     * Runs on the UI thread for each published result. Widget elements are written to their
     * RemoteViews; view elements must pass two tag checks and are then shown directly or through
     * fadeImageViews.
     */
    private void onShieldDownloaded(ShieldDownloadElement element, Bitmap bitmap, String fileId)
    {
        try
        {
            if (element.widgetViews != null)
            {
                // Removing the entry lets a later downloadToWidget for this id queue again; the
                // worker removes it by the same key.
                widgetTasks.remove(element.fileId);
                if (bitmap == null)
                    element.widgetViews.setImageViewResource(element.widgetResourceId, R.drawable.empty_shield);
                else
                    element.widgetViews.setImageViewBitmap(element.widgetResourceId, bitmap);
                return;
            }

            // The view was rebound to another url after this bitmap was fetched. fileId is the id
            // of the url fetched, which download() may have changed since the element was queued.
            if (!fileId.equals(element.iv.getTag(R.integer.tagImageViewToProcess))) // obsolete element
            {
                return;
            }

            if (fileId.equals(element.iv.getTag(R.integer.tagImageViewProcessed))) // bitmap for this element is fully processed 
            {
                tasks.remove(element.iv);
                return;
            }

            if (bitmap == null)
            {
                if (element.ivout != null)
                    fadeDefault(element.iv, element.ivout);
                else
                    element.iv.setImageResource(element.defResource);
            }
            else
            {
                if (element.ivout != null)
                    fadeImageViews(element, bitmap);
                else
                    element.iv.setImageBitmap(bitmap);
            }

            if (bitmap == null || element.ivout == null) // don't set processed if element.ivout != null and bitmap ok, fadeImageViews do it
            {
                tasks.remove(element.iv);
                element.iv.setTag(R.integer.tagImageViewProcessed, fileId);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Cross-fades from ivout to bitmap on iv. Both tags are made equal before any animation, so a
     * repeat download call for the same url is skipped from then on.
     */
    private void fadeImageViews(ShieldDownloadElement element, Bitmap bitmap)
    {
        tasks.remove(element.iv);
        element.iv.setTag(R.integer.tagImageViewProcessed, element.iv.getTag(R.integer.tagImageViewToProcess));
        if (element.defResource == R.drawable.empty_shield) // no fade when the default is the empty shield
        {
            element.iv.setImageBitmap(bitmap);
            element.iv.setVisibility(View.VISIBLE);
            element.ivout.setVisibility(View.GONE);
            return;
        }

        Animation fadeIn = element.iv.getAnimation();
        // Only a running fade is kept: a finished or cancelled one would show its own bitmap.
        if (fadeIn == null || !fadeIn.hasStarted() || fadeIn.hasEnded())
        {
            fadeIn = new AlphaAnimation(0f, 1f);
            fadeIn.setDuration(mShortAnimationDuration);
            fadeIn.setAnimationListener(new Animation.AnimationListener()
            {

                @Override
                public void onAnimationStart(Animation animation)
                {
                    // The bitmap is set as the fade begins, so iv becomes visible already holding
                    // it.
                    element.iv.setImageBitmap(bitmap);
                    element.iv.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {
                }
            });
        }

        Animation fadeOut = element.ivout.getAnimation();
        // A fade-out already attached to ivout is reused even if it has ended; startAnimation
        // below runs it again.
        if (fadeOut == null)
        {
            fadeOut = new AlphaAnimation(1f, 0f);
            fadeOut.setDuration(mShortAnimationDuration);
            fadeOut.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                    element.ivout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    element.ivout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {
                }
            });
        }
        // An animation already attached to iv is reused and not restarted while it runs; its start
        // has already set an earlier bitmap, so this one is set at once.
        if (!fadeIn.hasStarted() || fadeIn.hasEnded())
        {
            element.iv.startAnimation(fadeIn);
            element.ivout.startAnimation(fadeOut);
        }
        else
            element.iv.setImageBitmap(bitmap);
    }

    /**
     * One pending request. iv, ivout and defResource serve ImageView loads, and widgetViews with
     * widgetResourceId serve widget loads; onShieldDownloaded tells the two apart by whether
     * widgetViews is null. download may replace url while the element is queued.
     */
    private class ShieldDownloadElement
    {
        ImageView iv;
        ImageView ivout;
        String url;
        int defResource;
        /**
         * Id of the url given at construction. It is not updated when url is replaced, and it is
         * the key for widgetTasks.
         */
        String fileId;
        RemoteViews widgetViews;
        int widgetResourceId;

        public ShieldDownloadElement(ShieldDownload parent, ImageView iv, ImageView ivout, String url, int defResource, boolean checkExcluded)
        {
            this.iv = iv;
            this.ivout = ivout;
            this.url = url;
            this.defResource = defResource;
            fileId = ShieldDownload.calcId(url);
            // Shows the default at once; when ivout is present, fadeDefault then hides iv and
            // shows ivout instead.
            this.iv.setImageResource(defResource);
            if (this.ivout != null)
            {
                fadeDefault(this.iv, this.ivout);
            }
        }

        public ShieldDownloadElement(ShieldDownload parent, RemoteViews rv, int resourceId, String url)
        {
            fileId = ShieldDownload.calcId(url);
            this.url = url;
            widgetViews = rv;
            widgetResourceId = resourceId;
            defResource = R.drawable.empty_shield;
            // The widget slot shows the empty shield until the worker delivers a bitmap.
            widgetViews.setImageViewResource(resourceId, defResource);
        }

    }

    /**
     * Cancelling comes first because a cancelled running fade-out fires its end listener, which
     * hides ivout; visibility is set only afterwards so it is not undone. Alpha is reset only on
     * Ice Cream Sandwich and later.
     */
    private void fadeDefault(ImageView iv, ImageView ivout)
    {
        if (ivout.getAnimation() != null) ivout.getAnimation().cancel();
        if (iv.getAnimation() != null) iv.getAnimation().cancel();

        // Set the default view to full opacity
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            ivout.setAlpha(1f);
        ivout.setVisibility(View.VISIBLE);
        iv.setVisibility(View.GONE);
    }

    /**
     * Mirror of fadeDefault for a ready bitmap: it stops both fades and shows iv fully opaque with
     * ivout hidden, without animating.
     */
    private void fadeFinish(ImageView iv, ImageView ivout)
    {
        if (ivout.getAnimation() != null) ivout.getAnimation().cancel();
        if (iv.getAnimation() != null) iv.getAnimation().cancel();

        // Set the shield view to full opacity
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            iv.setAlpha(1f);
        iv.setVisibility(View.VISIBLE);
        ivout.setVisibility(View.GONE);
    }

    /**
     * Decodes f, redraws it into a new bitmap (ARGB_8888 when convertBgColor is set, RGB_565
     * otherwise) and recycles the decoded source. Returns null when the file is missing or cannot
     * be decoded; with put set, the result is added to the memory cache under fileId.
     */
    private Bitmap loadBitmap(File f, String fileId, boolean put, boolean convertBgColor)
    {
        Bitmap bitmap = null;
        if (f.exists())
        {
            try
            {
                Bitmap srcBitmap = BitmapFactory.decodeFile(f.toString());
                if (srcBitmap != null)
                {
                    bitmap = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(),
                        (convertBgColor ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565));
                    Canvas canvas = new Canvas(bitmap);
                    Paint paint = new Paint();
                    paint.setColor(Color.WHITE);
                    canvas.drawBitmap(srcBitmap, 0, 0, paint);
                    srcBitmap.recycle();
                }
                if (put)
                {
                    bitmapCache.add(fileId, bitmap);
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Tries to make url available in memory without the network. Returns true on a memory hit, on
     * a successful disk decode (which is then cached) or when shields are off, and false
     * otherwise, also when an exception is thrown.
     */
    public boolean loadCacheFromDisk(String url)
    {
        if (noShields)
            return true;

        try
        {
            String fileId = calcId(url);

            Bitmap bitmap = bitmapCache.get(fileId);
            if (bitmap != null)
                return true;

            File f = new File(cacheDir, fileId);
            bitmap = loadBitmap(f, fileId, true, true);
            if (bitmap != null)
                return true;

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return false;
    }

}
