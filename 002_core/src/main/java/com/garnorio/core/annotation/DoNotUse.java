package com.garnorio.core.annotation;

import java.lang.annotation.Documented;

/**
 * Marks a member that exists for a framework only; the value says which.
 */
@Documented
public @interface DoNotUse {
    /**
     * Names the framework that needs the member.
     */
    String value();
}
