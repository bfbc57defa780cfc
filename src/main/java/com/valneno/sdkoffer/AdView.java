/*
 * A plain view whose only content is the icon drawable as its background, placed as a banner in
 * the ad layout.
 */
package com.valneno.sdkoffer;

import android.content.Context;
import android.view.View;

import com.jalsarix.kdy.R;

// 广告横幅
public class AdView extends View {
    public AdView(Context context) {
        super(context);
        setBackgroundResource(R.drawable.icon);
    }
}
