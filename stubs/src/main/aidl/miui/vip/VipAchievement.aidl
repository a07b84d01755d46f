// Stands in for the system vip SDK parcelable miui.vip.VipAchievement.
package miui.vip;

parcelable VipAchievement;
