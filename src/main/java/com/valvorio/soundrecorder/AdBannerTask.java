/*
 * Builds one promotional banner off the UI thread and adds it to the activity's ad area once
 * loading ends. doInBackground picks the ad by the owner's bannerMode: mode 0 uses the owner's
 * fixed banner fields, and mode 1 scans the owner's filteredApps for an app not yet installed,
 * preferred packages first, then by rating. The chosen text, link, ids and downloaded icon live in
 * this task's fields, which onPostExecute reads on the UI thread. A click on any banner view calls
 * openLink, which opens the link, reports stats and starts a fresh OffersLoadTask.
 */
package com.valvorio.soundrecorder;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

class AdBannerTask extends AsyncTask<Void, Void, Void>  {
	final AdWallManager owner;
	
	AdBannerTask(AdWallManager adsWall) {
		owner=adsWall;
	}
	
	/**
	 * Filled in doInBackground and read in showBanner; title, description and link all stay null
	 * when no ad was chosen, and then no banner is shown.
	 */
	String title=null;
	String description=null;
	String link=null;
	String packageName=null;
	String trackingId=null;
	String campaignId=null;
	Drawable icon;
	
	@Override
	protected Void doInBackground(Void... params) {
		if(this.owner.bannerMode==0){
			
				// Any failure in opening the URL, decoding or scaling lands in the catch and uses
				// the bundled native_ad drawable; this includes a null bitmap from an unreadable
				// stream.
				try(InputStream in=new URL(this.owner.bannerImageUrl).openConnection().getInputStream())
				{
								
				Bitmap bm=BitmapFactory.decodeStream(in);
				bm=Bitmap.createScaledBitmap(bm, 200, 200, false);
				this.icon = new BitmapDrawable(this.owner.activity.getResources(),bm);
				}
				catch(Exception e){
					
					this.icon=this.owner.activity.getResources().getDrawable(R.drawable.native_ad);
				}
				finally
				{
				// Set in finally, so the banner text is filled even when the icon download fails.
				this.title=this.owner.bannerTitle;
				this.description=this.owner.bannerText;
				this.link=this.owner.bannerLink;
				
				}
				
			}
			
			if(this.owner.bannerMode==1){
				try{
				ArrayList<String> ids;
				// A non-null preferredPackages string such as "a,b" gives ids [a, b]; otherwise
				// the list saved under the preffred_apps key is loaded.
				if(this.owner.preferredPackages !=null){
					ids = new ArrayList<String>(Arrays.asList(this.owner.preferredPackages.split(",")));
				}
				else{
					ids = RecorderUtils.loadList(this.owner.activity, "preffred_apps");
				}
				// The first entry that is not installed and listed in ids wins; break stops the scan.
				for(AdEntry ae:this.owner.filteredApps){
					// With ids null no entry qualifies, so the scan falls through to the
					// rating-ordered fallback below.
					if(ids!=null){
					if(AdWallManager.isAppNotInstalled(ae.packageName, this.owner.activity)){
						if(ids.contains(ae.packageName)){
							try(InputStream in=new URL(ae.imageUrl).openConnection().getInputStream()){
								Bitmap bm=BitmapFactory.decodeStream(in);
								bm=Bitmap.createScaledBitmap(bm, 200, 200, false);
								this.icon = new BitmapDrawable(this.owner.activity.getResources(),bm);
								}
								catch(Exception e){
									
									this.icon=this.owner.activity.getResources().getDrawable(R.drawable.native_ad);
								}
								finally
								{
								this.title=ae.title;
								this.description=ae.description;
								this.link=ae.link;
								
								try{this.packageName=ae.packageName;
								this.trackingId=ae.trackingId;
								this.campaignId=ae.campaignId;}
								catch(Exception e){}
								}
								break;
						}
					}
					}
				}
				}
				catch(Exception e){}
				finally{
					// No preferred entry was taken: use the first matching entry after sorting
					try{
					if(this.title==null && this.description==null && this.link==null ){
							// Sorts the owner's filteredApps in place, so the list keeps this
							// order after the task ends.
							Collections.sort(this.owner.filteredApps, AdWallManager.sortByRating);
							
							

							// Takes the first entry whose app is not installed, with no preferred
							// check; if every app is installed, all fields stay null and no banner
							// appears.
							for(AdEntry ae:this.owner.filteredApps){
								if(AdWallManager.isAppNotInstalled(ae.packageName, this.owner.activity)){
									try(InputStream in=new URL(ae.imageUrl).openConnection().getInputStream()){
										Bitmap bm=BitmapFactory.decodeStream(in);
										bm=Bitmap.createScaledBitmap(bm, 200, 200, false);
										this.icon = new BitmapDrawable(this.owner.activity.getResources(),bm);
										}
										catch(Exception e){
											
											this.icon=this.owner.activity.getResources().getDrawable(R.drawable.native_ad);
										}
										finally
										{
										this.title=ae.title;
										this.description=ae.description;
										this.link=ae.link;
										
										try{this.packageName=ae.packageName;
										this.trackingId=ae.trackingId;
										this.campaignId=ae.campaignId;}
										catch(Exception e){}
										}
										break;
								}
							}
					
				
						}
					}
					catch(Exception e){}
				}
			}
					

	
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		showBanner(result);
	}
	
	protected void showBanner(Void result){
		try{
			// Any exception while building the view is swallowed, so a missing view or layout just
			// means no banner.
			if(title!=null && description!=null && link!=null){

							((TextView) this.owner.activity.findViewById(R.id.textAdvertisement)).setText("");
							RelativeLayout l=(RelativeLayout)((LayoutInflater)this.owner.activity.getSystemService( android.content.Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.ad_banner, null).findViewById(R.id.banner_ad);
							DisplayMetrics metrics;
							metrics = new DisplayMetrics();
							this.owner.activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
							// On a screen wider than 480 px, each side is padded by a tenth of the
							// width: 1080 px gives 108 px left and right.
							if(metrics.widthPixels>480)
							l.setPadding(metrics.widthPixels/10, 5, metrics.widthPixels/10, 0);
							else
							l.setPadding(5, 5, 5, 5);	
							ImageView iv=(ImageView) l.findViewById(R.id.imageView1);
							ImageView ivClose=(ImageView) l.findViewById(R.id.imageView2);
							if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
							iv.setBackground(icon);
							else
							iv.setBackgroundDrawable(icon);
							// The 200x200 bitmap is shown in a 50x50 pixel box, centred
							// vertically.
							RelativeLayout.LayoutParams parms=new RelativeLayout.LayoutParams(50,50);
							parms.addRule(RelativeLayout.CENTER_VERTICAL);
							iv.setLayoutParams(parms);
							TextView tv=(TextView)l.findViewById(R.id.textView1);
							tv.setText(title);
							tv.setSelected(true);
							TextView tv2=(TextView)l.findViewById(R.id.textView2);
							tv2.setText(description);
							tv2.setSelected(true);
							// Image, title, description and close views all hide the banner and
							// call openLink on this task.
							iv.setOnClickListener(new AdImageClickListener(AdBannerTask.this,l));
							tv.setOnClickListener(new AdTitleClickListener(AdBannerTask.this,l));
							tv2.setOnClickListener(new AdDescriptionClickListener(AdBannerTask.this,l));
							ivClose.setOnClickListener(new AdCloseClickListener(AdBannerTask.this,l));
							((RelativeLayout) this.owner.activity.findViewById(R.id.placeforads)).addView(l);
	}
	}
	catch(Exception e){}
	}
	
	void openLink(){
		
		try{
			// When the stock browser package is present, the link goes explicitly to its
			// BrowserActivity; otherwise the system resolves the view intent.
			if(RecorderUtils.isPackageInstalled("com.android.browser", this.owner.activity)){
		    	Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse( link));
		    	i.addCategory(Intent.CATEGORY_LAUNCHER );
		    	i.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
		    	this.owner.activity.startActivity (i);
		    	}
		else{
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse( link));
			this.owner.activity.startActivity(i);
			}
		// Reached only if the start did not throw; the package, tracking and campaign ids are
		// joined by | and end in TB.
		AppState.shareInfo=this.packageName+"|"+this.trackingId+"|"+this.campaignId+"|TB"; 
		this.owner.reportStats();
		}
		catch(Exception e){
			// Retries with a plain view intent; a second failure is ignored.
			try{
				Intent i = new Intent(Intent.ACTION_VIEW, 
				Uri.parse( link));
				this.owner.activity.startActivity(i);}
			catch(Exception e2){}
		}
		// Runs after every click, whether the link opened or not: resets the owner's load flags,
		// sets bannerRequested and starts a new OffersLoadTask.
		this.owner.isLoading=false;
		this.owner.promoRequested=false;
		this.owner.loaded=false;
		this.owner.bannerRequested=true;
		new OffersLoadTask(this.owner).execute();	
		
	}
}
