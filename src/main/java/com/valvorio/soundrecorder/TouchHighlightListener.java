/*
 * Gives a LinearLayout a pressed look. It switches the layout's background to pressed2 on touch
 * down and to pressed3 on release or cancel, and it never consumes the event.
 */
package com.valvorio.soundrecorder;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

class TouchHighlightListener
implements
View.OnTouchListener
{
    private final Activity activity;
    private final LinearLayout layout;
    
    TouchHighlightListener( LinearLayout layout,
                            Activity activity )
    {
        this.layout = layout;
        this.activity = activity;
    }
    
    @Override
    public boolean onTouch( View v,
                            MotionEvent ev )
    {
        try
        {
            // The layout whose background changes can be a different view from the touched view v.
            if ( ev.getAction() == MotionEvent.ACTION_DOWN )
            {
                layout.setBackgroundDrawable( activity.getResources().getDrawable( R.drawable.pressed2 ) );
            }
            
            // Move events leave the pressed2 background in place until the touch is released or
            // cancelled.
            if ( ev.getAction() == MotionEvent.ACTION_UP
                    || ev.getAction() == MotionEvent.ACTION_CANCEL )
            {
                layout.setBackgroundDrawable( activity.getResources().getDrawable( R.drawable.pressed3 ) );
            }
            
        }
        catch ( Exception e )
        {
        }
        
        // Returning false lets the touched view's own click handling run as well.
        return false;
    }
    
}
