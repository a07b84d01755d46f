// Stands in for the system vip SDK parcelable miui.vip.VipUserInfo.
package miui.vip;

parcelable VipUserInfo;
