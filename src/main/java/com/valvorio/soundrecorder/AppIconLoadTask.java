/*
 * Downloads one ad icon in the background and applies it to a list row only if that row still
 * stands for the same position. loadIcon stores the holder, fetches and scales the image, and
 * passes the drawable through the adapter's shared icon field as its return value. applyIcon then
 * runs on the UI thread, sets the row's background and caches the drawable in the AdEntry so that
 * getView stops starting new downloads for it.
 */
package com.valvorio.soundrecorder;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads an ad icon from the holder's imageUrl and scales it to 200x200. It is applied only if
 * the row still shows the requested position.
 */
class AppIconLoadTask
        extends
        AsyncTask<AdViewHolder, Void, Drawable>
{
    final AppListAdapter adapter;
    private final int             position;
    private final AdEntry       app;
    private AdViewHolder          holder;
    
    AppIconLoadTask(AppListAdapter adapter, int position,
                    AdEntry app)
    {
        this.adapter = adapter;
        this.position = position;
        this.app = app;
    }
    
    @Override
    protected void onPostExecute( Drawable result )
    {
        applyIcon( result );
    }
    
    protected void applyIcon( Drawable result )
    {
        super.onPostExecute( result );
        
        // The holder was captured in loadIcon, and getView rewrites holder.position every time it
        // rebinds the row.
        final int currentPos = holder.position;
        
        try
        {
            // Only apply if the row was not recycled for another item meanwhile
            if ( currentPos == this.position )
            {
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
                {
                    holder.icon.setBackground( result );
                }
                else
                    holder.icon.setBackgroundDrawable( result );
                
                // The icon is cached only when the position matches, and on failure it is cached
                // as null, so a later getView starts another download.
                app.icon = result;
            }
        }
        catch ( Exception e )
        {
        }
    }
    
    @Override
    protected Drawable doInBackground( AdViewHolder... params )
    {
        return loadIcon( params );
    }
    
    protected Drawable loadIcon( AdViewHolder... params )
    {
        // Only the first holder is used, so execute must be given at least one.
        holder = params[0];
        
        try
        {
            
            InputStream in = new URL(holder.imageUrl).openConnection().getInputStream();
            
            final Bitmap bm = BitmapFactory.decodeStream( in );
            in.close();
            
            // The bitmap is forced to 200x200 whatever its aspect ratio, and no filtering is
            // applied. Undecodable data makes decodeStream return null, and the resulting
            // exception turns the result into null.
            Bitmap scaled = Bitmap.createScaledBitmap(
                                                       bm,
                                                       200,
                                                       200,
                                                       false );
            
            adapter.icon = new BitmapDrawable( adapter.owner.activity.getResources(),
                                                           scaled );
            
        }
        catch ( Exception ex )
        {
            adapter.icon = null;
        }
        
        return adapter.icon;
        
    }
    
}
