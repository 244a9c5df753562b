/*
 * Click listener that ignores every dialog button press.
 */
package com.valvorio.soundrecorder;

import android.content.DialogInterface;

class NoOpDialogListener
implements
DialogInterface.OnClickListener
{
    @Override
    public void onClick( DialogInterface dialog,
                         int which )
    {
    }
    
}
