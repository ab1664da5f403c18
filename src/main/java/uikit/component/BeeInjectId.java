/*
 * Field annotation holding a resource id, kept at run time for reflection; the id defaults to -1.
 */
package uikit.component;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 注入资源id
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface BeeInjectId {
    public int id() default -1;
}
