/*
 * Renders its text in a bold style of the regular font asset bundled with the app. Each
 * constructor runs TextView's own setup first and then setFont, which reuses or fills
 * AppState.typeface, the font slot this view shares with CButton and CTextView.
 */
package com.valvorio.soundrecorder.addons;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.valvorio.soundrecorder.AppState;

public class CBoldTextView extends TextView {

	public CBoldTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFont(context);
	}

	public CBoldTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setFont(context);
	}

	private void setFont(Context context) {

		// The typeface is cached in a shared static field so the asset is loaded only once
		if(AppState.typeface==null) AppState.typeface = Typeface.createFromAsset(context.getAssets(),"fonts/Exo2_Regular.ttf");

		// This overload requests BOLD on the cached regular face, so TextView can draw bold glyphs
		// while the shared face stays regular for the other views.
		setTypeface(AppState.typeface, Typeface.BOLD);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

	}

}
