/*
 * Opens the promo code dialog on a long press of whatever view this listener is attached to.
 */
package com.valvorio.soundrecorder;

import android.content.Context;
import android.view.View;

/**
 * Long-press handler that hands the stored context to RecorderController.openPromoCodeDialog.
 */
class ContextLongClickListener
implements
View.OnLongClickListener
{
    private final Context context;
    
    ContextLongClickListener( Context context )
    {
        this.context = context;
    }
    
    @Override
    public boolean onLongClick( View buttonView )
    {
        RecorderController.openPromoCodeDialog( context );
        // Returning false does not consume the press, so the view's own long-press handling, such
        // as a context menu, still runs.
        return false;
    }
    
}
