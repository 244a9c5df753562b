// Stand-in for the AdMob SDK's banner view (com.google.android.gms.ads), not the real SDK: a view
// that shows nothing, with the lifecycle calls this app makes.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
	public AdView(Context context) {
		super(context);
	}

	/**
	 * Empty, as are pause and destroy, which in AdMob's AdView manage its ad.
	 */
	public void resume() {
	}

	public void pause() {
	}

	public void destroy() {
	}
}
