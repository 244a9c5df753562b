/*
 * Caches one list row's icon, title and subtitle views with its position and image URL.
 */
package com.valvorio.soundrecorder;

import android.widget.ImageView;
import android.widget.TextView;

class AdViewHolder {
    final AdWallManager owner;
    ImageView icon;
    TextView title;
    TextView subtitle;
    int position;
    String imageUrl;

    AdViewHolder(AdWallManager manager) {
        owner = manager;
    }
}
