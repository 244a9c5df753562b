/*
 * Makes a TextView that shows the app's bundled regular font, whether it is created in code or
 * from layout XML. Each constructor finishes TextView's setup before setFont, so the loaded face
 * replaces any typeface set during that setup. The loaded face sits in the static
 * AppState.typeface, which the sibling views share.
 */
package com.valvorio.soundrecorder.addons;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.valvorio.soundrecorder.AppState;

public class CTextView extends TextView {

	public CTextView(Context context) {
		super(context);
		setFont(context);
	}


	public CTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFont(context);
	}

	public CTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setFont(context);
	}

	private void setFont(Context context) {


		// The typeface is cached in a shared static field so the asset is loaded only once
		if(AppState.typeface==null) AppState.typeface = Typeface.createFromAsset(context.getAssets(),"fonts/Exo2_Regular.ttf");

		// No style is passed here, so this view shows the regular face, unlike the bold variant.
		setTypeface(AppState.typeface);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

	}

}
