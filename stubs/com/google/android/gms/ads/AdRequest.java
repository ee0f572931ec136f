// Stand-in for the Google Mobile Ads request, which no registry here serves: the request that the
// app builds and hands to AdView.loadAd.
package com.google.android.gms.ads;

public class AdRequest {

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
