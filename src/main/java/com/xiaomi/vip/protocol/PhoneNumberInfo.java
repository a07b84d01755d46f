/*
 * Protocol bean carrying one phone number with its carrier type and a label name; beyond a
 * toString that prints all three fields, it has no logic.
 */
package com.xiaomi.vip.protocol;

public class PhoneNumberInfo implements IProtocol {
	public String phoneType; // 运营商移动、联通、电信
	public String phoneNum; // 手机号
	public String spName; // 有些需要显示标签使用

	@Override
	public String toString() {
		return "PhoneNumberInfo{" +
				"phoneType='" + phoneType + '\'' +
				", phoneNum='" + phoneNum + '\'' +
				", spName='" + spName + '\'' +
				'}';
	}
}
