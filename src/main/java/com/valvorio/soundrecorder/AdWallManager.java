/*
 * Holds the ad wall's state, meaning the offer lists, the wall layout, loading flags and display
 * settings, and starts the tasks that fill it. loadAdWall detaches any old banner, resets the
 * flags and starts OffersLoadTask, while refreshAdWall and loadAdList start ParamsLoadTask.
 * parseAppList walks an XML feed and, for each androidPackage element whose app is not installed
 * and not excluded, posts an AppAddRunnable to the UI thread to append an entry. showAdView and
 * hideAdView attach and detach adWallLayout under the main_activity layout with slide animations,
 * and they track visibility in the static adShown.
 */
package com.valvorio.soundrecorder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.ViewManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Comparator;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

@SuppressLint( {
        "NewApi",
        "InflateParams"
} )
public class AdWallManager
{
    // Static, so it is shared by every manager instance. showAdView sets it and hideAdView clears
    // it before their try blocks, so it changes even when attaching or detaching the view fails.
    protected static boolean adShown = false;
    // Orders entries by parsed revenueRate from highest to lowest, with 0.0 used as the fallback
    // for rates that do not parse.
    static Comparator<AdEntry> sortByRating = new AppRatingComparator();
    
    ArrayList<AdEntry>                offers;
    ArrayList<AdEntry>                filteredApps;
    
    RelativeLayout                    adWallLayout;
    
    private LinearLayout              adLayout;
    Activity                          activity;
    
    boolean                           loaded         = false;
    
    AppListAdapter                    adapter;
    int                               maxApps        = 8;
    int                               maxRows        = 7;
    // Category names are joined by commas. Spaces are already written as %20, but the & characters
    // are left as they are.
    String                            categoryList   = "Tools,Productivity,Communications,Business,"
                                                             + "Personalization,Weather,Education,Educational,Photography,"
                                                             + "Entertainment,Family,Medical,Travel%20&%20Local,"
                                                             + "News%20&%20Magazines,Health%20&%20Fitness";
    
    boolean                           enabled        = true;
    
    // When null, parseAppList excludes nothing and adds every app that is not installed.
    ArrayList<String>                 excludedPackages;

    int bannerMode=1;
    float scaleRatio=0.64f;
    
    String preferredPackages;
    String bannerImageUrl;
    String bannerTitle;
    String bannerText;
    String bannerLink;
    
    // loadAdWall sets isLoading and clears bannerRequested, and refreshAdWall does the opposite.
    // Both clear promoRequested and loaded.
    boolean isLoading;
    boolean promoRequested;
    boolean bannerRequested;
    
    AdWallManager(Activity activity)
    {
        this.activity=activity;
    }
    
    protected void loadAdWall()
    {
        // The previous banner layout is detached before any flags change or the offers task
        // starts.
        removeAdView();
        
        isLoading = true;
        promoRequested = false;
        loaded = false;
        
        bannerRequested = false;
        
        new OffersLoadTask(this).execute();
    }
    
    
    
    protected void loadAdList()
    {
        // Unlike refreshAdWall, this starts ParamsLoadTask without touching isLoading, loaded,
        // promoRequested or bannerRequested.
        new ParamsLoadTask(this).execute();
    }
    
    // Unlike loadAdWall, this sets bannerRequested to true before running ParamsLoadTask.
    protected void refreshAdWall()
    {
        isLoading = false;
        promoRequested = false;
        loaded = false;
        
        bannerRequested = true;
        
        new ParamsLoadTask(this).execute();
    }
    

    
    protected void removeAdView()
    {
        try
        {
            // The layout may never have been set, or may already be detached. The cast to
            // ViewManager below also needs the parent to be a ViewGroup.
            if ( adLayout != null )
            {
                if ( adLayout.getParent() != null )
                {
                    Animation animation = AnimationUtils.loadAnimation( activity,
                                                                    R.anim.tr_from_left_to_right_ad );
                    adLayout.startAnimation( animation );
                    
                    ( (ViewManager) adLayout.getParent() ).removeView( adLayout );
                    adLayout = null;
                    
                }
            }
        }
        catch ( Exception e )
        {
            // After any failure the reference is dropped, so a later call will not try the removal
            // again.
            adLayout = null;
        }
    }
    
    protected void showAdView()
    {
        adShown = true;
        
        try
        {
            
            // The activity must contain a RelativeLayout with id main_activity. If it is missing,
            // the null dereference is caught and the wall is not shown.
            RelativeLayout mainLayout = (RelativeLayout) activity.findViewById( R.id.main_activity );
            
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                                                                  RelativeLayout.LayoutParams.MATCH_PARENT,
                                                                                  RelativeLayout.LayoutParams.MATCH_PARENT );
            
            params.addRule( RelativeLayout.ALIGN_PARENT_TOP );
            
            // Android throws if the view already has a parent, so a second showAdView without
            // hideAdView in between is caught and leaves the first attachment as it was.
            mainLayout.addView( adWallLayout,
                              params );
            
            Animation animation = AnimationUtils.loadAnimation( activity,
                                                            R.anim.tr_from_right_to_left_ad_wall );
            adWallLayout.startAnimation( animation );
            
        }
        catch ( Exception e )
        {
        }
    }
    
    protected void hideAdView()
    {
        adShown = false;
        
        try
        {
            
            // If the wall has no parent, the removeView line throws a NullPointerException, which
            // jumps past the nulling below and leaves the field set.
            if ( adWallLayout != null )
            {
                Animation animation = AnimationUtils.loadAnimation( activity,
                                                                R.anim.tr_from_left_to_right_ad_wall );
                adWallLayout.startAnimation( animation );
                
                ( (ViewManager) adWallLayout.getParent() ).removeView( adWallLayout );
            }
            
            // Once this is null, showAdView has nothing to attach until adWallLayout is assigned
            // again.
            adWallLayout = null;
        }
        catch ( Exception e )
        {
        }
    }
    
    // Returns true when the package is NOT installed on the device.
    protected static boolean isAppNotInstalled( String packageName,
                                             Activity activity )
    {
        // The flag starts as true, and only a successful package lookup clears it.
        // NameNotFoundException keeps it true, while any other exception propagates to the caller.
        boolean notInstalled = true;
        try
        {
            activity.getPackageManager()
                    .getPackageInfo( packageName,
                                     PackageManager.GET_ACTIVITIES );
            notInstalled = false;
        }
        catch ( PackageManager.NameNotFoundException e )
        {
        }
        return notInstalled;
    }
    
    private void addAppToList( String title,
                               String desc,
                               String urlImg,
                               String urlApp,
                               String categories,
                               String revenueType,
                               String revenueRate,
                               String packageName,
                               ArrayList<AdEntry> appList )
    {
        // runOnUiThread posts the runnable when the caller is on another thread, so the entry may
        // not be in appList yet when parseAppList returns.
        activity.runOnUiThread( new AppAddRunnable(
                                                    this,
                                                    title,
                                                    desc,
                                                    urlImg,
                                                    urlApp,
                                                    categories,
                                                    revenueType,
                                                    revenueRate,
                                                    packageName,
                                                    appList ) );
        
    }
    

    
    // Field values build up across elements and are never reset between entries. An entry is
    // emitted only when its androidPackage element is read, so it must come after that entry's
    // other fields. If entry B has no title, it reuses the title of entry A.
    void parseAppList( String xml,
                               ArrayList<AdEntry> appList )
    {
        try
        {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // The parser sees local element names, so a prefixed tag is still matched by its bare
            // name.
            factory.setNamespaceAware( true );
            XmlPullParser xpp = factory.newPullParser();
            
            xpp.setInput( new StringReader( xml ) );
            int eventType = xpp.getEventType();
            
            String title = null;
            String desc = null;
            String urlImg = null;
            String urlApp = null;
            String categories = null;
            String revenueType = null;
            String revenueRate = null;
            
            String packageName = null;
            
            while ( eventType != XmlPullParser.END_DOCUMENT )
            {
                if ( eventType == XmlPullParser.START_TAG )
                {
                    
                    if ( xpp.getName()
                            .contentEquals( "title" ) )
                    {
                        // nextText leaves the parser on the matching END_TAG, whose name is the
                        // same, so none of the later checks on this pass can match. The next() at
                        // the end then moves past that tag.
                        title = xpp.nextText();
                    }
                    
                    if ( xpp.getName()
                            .contentEquals( "desc" ) )
                    {
                        desc = xpp.nextText();
                    }
                    
                    if ( xpp.getName()
                            .contentEquals( "urlImg" ) )
                    {
                        urlImg = xpp.nextText();
                    }
                    
                    if ( xpp.getName()
                            .contentEquals( "urlApp" ) )
                    {
                        urlApp = xpp.nextText();
                    }
                    
                    if ( xpp.getName()
                            .contentEquals( "categories" ) )
                    {
                        categories = xpp.nextText();
                    }
                    
                    if ( xpp.getName()
                            .contentEquals( "revenueType" ) )
                    {
                        revenueType = xpp.nextText();
                    }
                    
                    if ( xpp.getName()
                            .contentEquals( "revenueRate" ) )
                    {
                        revenueRate = xpp.nextText();
                    }
                    
                    if ( xpp.getName()
                            .contentEquals( "androidPackage" ) )
                    {
                        // A failure here, such as nextText meeting a nested element, skips only
                        // this entry, and parsing carries on with the next event.
                        try
                        {
                            packageName = xpp.nextText();
                            
                            if ( isAppNotInstalled( packageName,
                                                 activity ) )
                            {
                                
                                // An app is added only when it is not installed and, if an
                                // exclusion list is set, not listed in it.
                                if ( excludedPackages != null )
                                {
                                    
                                    if ( !excludedPackages.contains(
                                                                     packageName ) )
                                    {
                                        addAppToList( title,
                                                      desc,
                                                      urlImg,
                                                      urlApp,
                                                      categories,
                                                      revenueType,
                                                      revenueRate,
                                                      packageName,
                                                      appList );
                                    }
                                }
                                else
                                {
                                    addAppToList( title,
                                                  desc,
                                                  urlImg,
                                                  urlApp,
                                                  categories,
                                                  revenueType,
                                                  revenueRate,
                                                  packageName,
                                                  appList );
                                }
                            }
                            
                        }
                        catch ( Exception e )
                        {
                        }
                    }
                }
                
                // Malformed XML throws out of this loop into the outer catch. Entries already
                // posted stay queued.
                eventType = xpp.next();
            }
            
        }
        catch ( Exception e )
        {
        }
        
    }
    
    
    protected void reportStats()
    {
        // Hands the stats report to StatsReporter.
        new StatsReporter(this).execute();
    }
    
}
