// Stand-in for the Google Mobile Ads banner, which no registry here serves: a plain View that the
// layout inflates and that takes the app's ad requests without showing an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void loadAd(AdRequest adRequest) {
	}
}
