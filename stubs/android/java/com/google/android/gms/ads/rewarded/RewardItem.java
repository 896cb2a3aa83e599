// Stand-in for Google Mobile Ads (not served by any registry): no ad is ever filled.
package com.google.android.gms.ads.rewarded;

/** The reward granted for watching a rewarded ad; never granted here. */
public interface RewardItem {
}
