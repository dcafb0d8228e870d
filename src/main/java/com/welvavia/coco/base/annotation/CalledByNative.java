/*
 * Marker annotation for methods and constructors entered from JNI. CLASS retention keeps it in
 * class files, but reflection cannot read it at runtime.
 */
package com.welvavia.coco.base.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 这个注解用于标记由Native（JNI）调用的Java侧方法或构造函数。
 */
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
@Retention(RetentionPolicy.CLASS)
public @interface CalledByNative {

    // Optional label; it is empty when omitted.
    String value() default "";

}
