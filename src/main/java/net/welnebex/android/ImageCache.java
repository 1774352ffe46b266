/*
 * Downloads bitmaps with one AsyncTask per distinct URL and remembers which view indexes asked for
 * each URL. A second startDownload for the same URL only adds its index to the existing record.
 * When a task ends with a bitmap, the record stores it and tells the cache, which passes the URL,
 * indexes and bitmap to a weakly held listener; getImageForUrl can return the stored bitmap
 * afterwards. Records stay in the map after finishing until cancelDownloads drops the listener,
 * cancels every task and clears the map.
 */
package net.welnebex.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class ImageCache
{
    public static final String TAG = "ImageCache";
    
    private HashMap<String, ImageRecord> downloadsInProgress = new HashMap<String, ImageRecord>();
    
    private WeakReference<ImageDownloadCompletedListener> callback;
    
    public ImageCache(ImageDownloadCompletedListener callback)
    {
        this.callback = new WeakReference<ImageDownloadCompletedListener>(callback); 
    }
    
    /**
     * A null or empty URL is ignored; the same index given twice for one URL is kept once.
     */
    public void startDownload(String imageUrl, int imageViewIndex)
    {
        if(Utils.stringIsNullOrEmpty(imageUrl))
            return;
                        
        ImageRecord record;
        if (downloadsInProgress.containsKey(imageUrl))
        {
            record = downloadsInProgress.get(imageUrl);
            record.addIndex(imageViewIndex);
        }
        else
        {
            record = new ImageRecord(this);
            record.addIndex(imageViewIndex);
            downloadsInProgress.put(imageUrl, record);
            record.execute(imageUrl);
        }
    }
    
    public Bitmap getImageForUrl(String url)
    {
        if (downloadsInProgress.containsKey(url))
        {
            ImageRecord record = downloadsInProgress.get(url);
            // Returns null both for an unknown URL and for a download still running or finished
            // without an image.
            if (record.getStatus() == AsyncTask.Status.FINISHED)
            {
                return record.getImage();
            }
        }
        
        return null;
    }
    
    public void cancelDownloads()
    {
        // Clearing the listener first means imageDownloaded reports nothing afterwards.
        this.callback = null;
        Collection<ImageRecord> values = downloadsInProgress.values();
        for(Iterator<ImageRecord> it = values.iterator(); it.hasNext();)
        {
            ImageRecord record = it.next();
            record.cancelTask();
        }
        
        downloadsInProgress.clear();
    }
    
    /**
     * Called from a record's onPostExecute only when its image is non-null.
     */
    public void imageDownloaded(ImageRecord imageRecord)
    {
        // The listener is held weakly and may already be collected.
        ImageDownloadCompletedListener listener = this.callback != null ? callback.get() : null;
        if(listener != null)
            listener.imageDownloaded(imageRecord.getUrl(), imageRecord.getIndexes(), imageRecord.getImage());
    }
        
    public static class ImageRecord extends AsyncTask<String, Void, Bitmap>
    {
        private Bitmap downloadedImage = null;
        private ArrayList<Long> indexes = new ArrayList<Long>();
        private String imageUrl;
        /**
         * Static, so shared by every record of every cache: at most one image is fetched at a
         * time.
         */
        private static ReentrantLock lock = new ReentrantLock();
        private WeakReference<ImageCache> parent;
        
        public ImageRecord(ImageCache parent)
        {
            this.parent = new WeakReference<ImageCache>(parent);
        }
        
        public void addIndex(long index)
        {
            if(!this.indexes.contains(index))
                indexes.add(index);
        }
        
        public void cancelTask()
        {
            // Dropping parent makes onPostExecute skip storing and notifying; cancel(false) does
            // not interrupt a running fetch.
            this.parent = null;
            super.cancel(false);
        }
        
        public Bitmap getImage()
        {
            return this.downloadedImage;
        }
        
        public String getUrl()
        {
            return this.imageUrl;
        }
        
        public List<Long> getIndexes()
        {
            // Returns a copy so the listener cannot change the record's index list.
            return (List<Long>) indexes.clone();
        }

        @Override
        protected synchronized Bitmap doInBackground(String... imageUrls)
        {
            lock.lock();
            // Only the first URL is used.
            this.imageUrl = imageUrls[0];
            Log.d(TAG, "ImageRecord - downloading image: " + imageUrl);
            Bitmap image = null;
            
            try 
            {
                InputStream is = Utils.fetch(imageUrls[0]);
                image = BitmapFactory.decodeStream(is);
                
                is.close();
            } 
            catch (Exception e) 
            {
                // Any exception leaves image null, so onPostExecute neither stores it nor notifies
                // the cache.
                e.printStackTrace();
            }
            finally
            {
                lock.unlock();
            }
            
            return image;
        }
        
        @Override
        protected void onPostExecute(Bitmap image)
        {
            ImageCache cache = parent != null ? parent.get() : null;
            if(image != null && cache != null)
            {
                downloadedImage = image;
                
                //notify parent that an image has been downloaded..
                cache.imageDownloaded(this);
            }
        }
    }
    
    public interface ImageDownloadCompletedListener
    {
        public void imageDownloaded(String imageUrl, List<Long> indexes, Bitmap image);
    }
}
