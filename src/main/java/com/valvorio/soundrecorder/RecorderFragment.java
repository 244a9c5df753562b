package com.valvorio.soundrecorder;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class RecorderFragment extends Fragment {

	/**
	 * The context argument is not kept: a fragment recreated by the system does not pass here, so
	 * the views are wired to the activity the fragment is attached to.
	 */
	public static Fragment newInstance(Context context) {  
		return new RecorderFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {  
		Context context = getActivity();
		// With a null parent, container does not shape the root's layout params.
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.recorder_layout, null);
		
		RecorderController.attachRecordTouch(root, context);

		RecorderController.disableFinishButtonsIn(root, context);

		RecorderController.setupRecorderIcon(root, context);
		
		return root;
	}

}
