/*
 * Stand-in for the content engine's nursery (component bus) API; see README.md.
 */
package com.drasatia.nursery;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field the bus fills from the component's configuration. The key is the field name less a
 * leading <code>m</code> before a capital, first letter lower-cased: <code>mRealmId</code> is
 * <code>realmId</code>.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Inject {
}
