/*
 * Runtime-visible method annotation with a required transaction name; component defaults to "APP
 * CODE" and name to empty.
 */
package com.calvodex.apminsight.agent.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface ApmRootTracker {
    String txnName();

    String component() default "APP CODE";

    String name() default "";
}
