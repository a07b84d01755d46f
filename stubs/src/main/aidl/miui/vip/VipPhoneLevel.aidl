// Stands in for the system vip SDK parcelable miui.vip.VipPhoneLevel.
package miui.vip;

parcelable VipPhoneLevel;
