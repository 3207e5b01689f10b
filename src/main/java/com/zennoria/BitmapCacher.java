/*
 * Keeps up to a fixed number of bitmaps keyed by string in a ring of slots, with a map from key to
 * slot index. Storage is created on the first add; once every slot has been used, the next add
 * empties the whole cache and starts again at slot 0.
 */
package com.zennoria;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;

public class BitmapCacher {
    private LinkedHashMap<String, Integer> mLocations;
    private Bitmap mBitmaps[];
    private int mMaximum;
    private int mLastIndex;

    public BitmapCacher(int maximum) {
        mMaximum = maximum;
        mLastIndex = -1;
    }

    private int getIndex(String key) {
        if (mLocations == null)
            return -1;

        Integer i = mLocations.get(key);
        if (i != null)
            return i;
        else
            return -1;
    }

    public Bitmap get(String key) {
        int i = getIndex(key);

        // A recycled bitmap is reported as missing here, although isCached still returns true for
        // its key.
        if (i >=0 && mBitmaps[i] != null && !mBitmaps[i].isRecycled())
            return mBitmaps[i];
        else
            return null;
    }

    public boolean isCached(String key) {
        return (getIndex(key) >= 0);
    }

    private int nextIndex()
    {
        // wrap around and drop everything once the last slot has been used
        if (mLastIndex >= mMaximum - 1) {
            // Example with maximum 3: adds fill slots 0, 1 and 2; the fourth add clears the map
            // and all slots and stores its bitmap in slot 0, so count drops to 1.
            mLastIndex = 0;
            mLocations = new LinkedHashMap<String, Integer>();

            for (int i = 0; i < mMaximum; i++)
                mBitmaps[i] = null;

        } else
            mLastIndex++;

        return mLastIndex;
    }

    private void createStorage() {
        if (mLocations == null) {
            mLocations = new LinkedHashMap<String, Integer>();
            mBitmaps = new Bitmap[mMaximum];
            mLastIndex = -1;
        }
    }

    public void add(String key, Bitmap bitmap) {
        createStorage();

        int i = nextIndex();
        mBitmaps[i] = bitmap;
        // Adding an existing key takes a new slot and points the key at it; the old slot keeps its
        // bitmap until the ring wraps.
        mLocations.put(key, i);
    }

    /**
     * Recycling, when asked, frees each bitmap's pixels; either way the arrays are dropped and the
     * next add rebuilds empty storage.
     */
    public void clear(boolean recycleBitmaps) {
        if (mLocations != null)
            mLocations.clear();
        mLocations = null;

        if (mBitmaps != null)
        for (int i = 0; i < mBitmaps.length; i++ ) {
            if (recycleBitmaps) {
                if (mBitmaps[i] != null)
                    mBitmaps[i].recycle();
            } else
                mBitmaps[i] = null;
        }


        mBitmaps = null;
        mLastIndex = -1;
    }

    public int count() {
        return mLocations == null ? 0 : mLocations.size();
    }
}
