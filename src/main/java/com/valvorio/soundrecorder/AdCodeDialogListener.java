/*
 * Dialog button handler that checks the text typed into the given field against a fixed set of
 * codes and, on an exact match, stores the "ads" preference as false and shows a long toast asking
 * for a restart. Text that matches no code, and any exception while reading or storing, gets no
 * feedback at all.
 */
package com.valvorio.soundrecorder;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

class AdCodeDialogListener
implements
DialogInterface.OnClickListener
{
    private final Context context;
    private final EditText codeField;
    
    AdCodeDialogListener( EditText field,
                          Context context )
    {
        this.codeField = field;
        this.context = context;
    }
    
    @Override
    public void onClick( DialogInterface dialog,
                         int which )
    {
        try
        {
            
            // contentEquals compares case and spaces exactly, so only the four spellings below
            // match. The button index `which` is never checked, so every button wired to this
            // listener runs the check.
            String code = codeField.getText().toString();
            
            // Any of these codes turns the ads off
            if ( code.contentEquals( "exampleapps" )
                    || code.contentEquals( "example apps" )
                    || code.contentEquals( "Examplea pps" )
                    || code.contentEquals( "Example Apps" ) )
            {
                RecorderUtils.putBooleanPref( context,
                                              "ads",
                                              false );
                
                Toast.makeText( context,
                                "Ads are disabled. Please restart your app!",
                                Toast.LENGTH_LONG ).show();
            }
            
        }
        catch ( Exception e )
        {
        }
    }
    
}
