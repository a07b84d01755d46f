package com.xiaomi.vip.protocol;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 注解用于在bean的字段上,
 * 用于定义网络和本地字段的映射关系.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ProtocolField {
	/** 字段名称 */
	String name();
}
