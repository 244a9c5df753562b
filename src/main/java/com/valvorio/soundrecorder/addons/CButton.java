/*
 * Makes a Button that uses the app's bundled regular font instead of the system default. Each of
 * the three constructors calls setFont after the superclass setup. Whichever custom view is built
 * first loads the asset into AppState.typeface, and every later view reuses that one object.
 */
package com.valvorio.soundrecorder.addons;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.valvorio.soundrecorder.AppState;

public class CButton extends Button {

	public CButton(Context context) {
		super(context);
		setFont(context);
	}

	public CButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFont(context);
	}

	public CButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setFont(context);
	}

	private void setFont(Context context) {
		
		// The typeface is cached in a shared static field so the asset is loaded only once
		if(AppState.typeface==null) AppState.typeface = Typeface.createFromAsset(context.getAssets(),"fonts/Exo2_Regular.ttf");
		
		// The one-argument overload applies the shared face as it is, with no extra style.
		setTypeface(AppState.typeface);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// This adds no drawing of its own, so the button draws exactly as a plain Button does.
		super.onDraw(canvas);
	}

}
