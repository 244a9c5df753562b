/*
 * Fragment that only inflates the player layout; newInstance ignores its activity argument.
 */
package com.valvorio.soundrecorder;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class PlayerFragment extends Fragment {

	public static Fragment newInstance(Activity context) {  
		return new PlayerFragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflating with a null parent means the layout root's own layout parameters are not
		// applied.
		return inflater.inflate(R.layout.player_layout, null);
	}

}
