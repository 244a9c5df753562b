/*
 * Sorts AdEntry items from the highest parsed revenueRate to the lowest, with 0.0 passed as the
 * fallback when a rate is parsed.
 */
package com.valvorio.soundrecorder;

import java.util.Comparator;

class AppRatingComparator
        implements
        Comparator<AdEntry>
{
    
    @Override
    public int compare( AdEntry lhs,
                        AdEntry rhs )
    {
        return compareByRate(
                              lhs,
                              rhs );
    }
    
    public int compareByRate( AdEntry lhs,
                              AdEntry rhs )
    {
        
        int diff = 0;
        
        try
        {
            
            // Putting rhs first reverses the order. If lhs is 2.5 and rhs is 1.0,
            // Float.compare(1.0, 2.5) gives -1, so lhs sorts first.
            int compared = Float.compare(
                                          RecorderUtils.parseFloatOr( rhs.revenueRate,
                                                                      0.0F ),
                                          RecorderUtils.parseFloatOr( lhs.revenueRate,
                                                                      0.0F ) );
            
            // Any exception, such as a null entry, leaves diff at 0, so the pair counts as equal.
            if ( compared != 0 )
            {
                diff = compared;
            }
            
        }
        catch ( Exception e )
        {
        }
        
        return diff;
    }
    
}
