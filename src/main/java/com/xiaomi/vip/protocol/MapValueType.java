/*
 * Field annotation kept at runtime, so reflection can read which type a Map field's values have.
 */
package com.xiaomi.vip.protocol;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 该注解针对Map类型的字段，说明Map的Value字段的类型
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface MapValueType {
    /**
     * The value type is given as a String, not as a Class literal.
     */
    String typeClass() ;
}
