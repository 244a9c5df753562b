/*
 * Binds AdEntry items to ad wall rows. getView reuses a recycled row together with the
 * AdViewHolder stored in its tag, or inflates a new one, and then fills in the title, the
 * description and either the cached icon or the placeholder. When an entry has no cached icon, it
 * starts an AppIconLoadTask, which later checks the holder's position so that a recycled row does
 * not get a stale image.
 */
package com.valvorio.soundrecorder;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class AppListAdapter
extends
        ArrayAdapter<AdEntry>
{
    final AdWallManager            owner;
    private ArrayList<AdEntry>     items;
    /**
     * Kept as a field, so it always points at the holder of the row bound most recently.
     */
    private AdViewHolder           holder;
    /**
     * Because this is null, setting it as the background clears any icon left behind by the row's
     * previous item.
     */
    private Drawable               placeholderIcon = null;
    /**
     * Written by AppIconLoadTask as it passes each downloaded drawable back.
     */
    Drawable                       icon;
    
    public AppListAdapter( AdWallManager owner, Context context,
                           int textViewResourceId,
                           ArrayList objects )
    {
        
        super( context,
               textViewResourceId,
               objects );
        this.owner = owner;
        // This is the same list handed to ArrayAdapter, so both see the same items.
        this.items = objects;
    }
    
    @Override
    public View getView( int position,
                         View convertView,
                         ViewGroup parent )
    {
        View v = convertView;
        
        try
        {
            if ( v != null )
            {
                // Recycled rows carry the holder that was attached with setTag when they were
                // inflated.
                holder = (AdViewHolder) v.getTag();
            }
            else
            {
                LayoutInflater vi = (LayoutInflater) owner.activity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                v = vi.inflate(
                                R.layout.native_row_ads_list,
                                parent,
                                false );
                
                holder = new AdViewHolder( owner );
                
                holder.icon = (ImageView) v.findViewById( R.id.app_icon );
                holder.title = (TextView) v.findViewById( R.id.textview1 );
                holder.title.setSelected( true );
                holder.title.setTypeface( AppState.typeface );
                holder.subtitle = (TextView) v.findViewById( R.id.textview3 );
                holder.subtitle.setTypeface( AppState.typeface );
                v.setTag( holder );
            }
            
            AdEntry o = items.get( position );
            
            if ( o != null )
            {
                
                // These are written before the icon task starts. The task compares this position
                // with the one it was created with, so if the row is rebound to another item, the
                // old download is not applied.
                holder.position = position;
                holder.imageUrl = o.imageUrl;
                
                holder.title.setTag( o );
                
                if ( o.icon != null )
                {
                    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
                    {
                        holder.icon.setBackground( o.icon );
                    }
                    else
                        holder.icon.setBackgroundDrawable( o.icon );
                }
                else
                {
                    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN )
                    {
                        holder.icon.setBackground( placeholderIcon );
                    }
                    else
                        holder.icon.setBackgroundDrawable( placeholderIcon );
                }
                
                holder.title.setText( o.title );
                holder.subtitle.setText( o.description );

                // Every bind of an entry without a cached icon starts a new task, so scrolling a
                // row back and forth before its download finishes can fetch the same image several
                // times.
                if ( o.icon == null )
                {
                    new AppIconLoadTask(this, position, o).execute(holder);
                }
                
            }
            
        }
        catch ( Exception ex )
        {
        }
        
        // If an exception occurs, the row is returned partly bound, or as null if inflation
        // failed.
        return v;
        
    }
    
    
}
