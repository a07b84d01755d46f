// Stands in for the system vip SDK parcelable miui.vip.VipBanner.
package miui.vip;

parcelable VipBanner;
