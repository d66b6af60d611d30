/*
 * Provides a splash shell: unless an existing instance was brought to the front, it shows a
 * full-screen background image and runs an AsyncTask. That task calls beginLoading on the UI
 * thread, doLoading on a background thread, and finishLoading on the UI thread afterwards.
 * Subclasses override these three hooks, which are empty here.
 */
package com.daltezo;

import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class StartupBaseActivity extends BaseActivity implements StartupDataLoaderInterface{
    protected ImageView mImageView = null;
    protected AsyncDataLoader mDataLoader = null;

    /**
     * Holds -1 until onCreate assigns the startup background drawable.
     */
    protected int mBackgroundImageId = -1;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the launch only brought an existing instance forward, this one finishes and no
        // loader is started.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            // an existing instance was brought to the front, close this one
            finish();
        } else {
            // add the background image
            mBackgroundImageId = R.drawable.startup_bg;
            FrameLayout layout = new FrameLayout(this);
            FrameLayout.LayoutParams imageViewLP = new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                    Gravity.CENTER);
            imageViewLP.setMargins(0, 0, 0, 0);

            mImageView = new ImageView(this);
            mImageView.setLayoutParams(imageViewLP);
            mImageView.setBackgroundColor(Color.LTGRAY);
            mImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            mImageView.setImageResource(mBackgroundImageId);

            layout.addView(mImageView);
            setContentView(layout);

            // start loading
            mDataLoader = new AsyncDataLoader();
            mDataLoader.execute();
        }

    }

    public void beginLoading(){
    }

    public void doLoading(){
    }

    public void finishLoading(){
    }

    /**
     * The Long result type is never produced, because doInBackground returns null.
     */
    protected class AsyncDataLoader extends AsyncTask<Void, Integer, Long>{

        protected Long doInBackground(Void... mVoid) {
            // Runs off the UI thread, so overrides must not touch views.
            doLoading();

            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Long result) {
            finishLoading();

            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            beginLoading();

            super.onPreExecute();
        }

    }
}
