package com.xiaomi.vip.ui.web;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A method marked with JsApi annotation can be called by JavaScript.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface JsApi {
    /**
     * calling the API in main thread or not. default behavior is call it in main thread.
     */
    boolean isInMainThread() default true;
}
