// Stand-in for Oracle ADF Share's CodeSharingSafe annotation: marks a static field as reviewed for sharing across
// applications; the value names the reviewed rule (e.g. "MutableStaticField"). It has no effect at run time.
package oracle.adf.share.codesharing.audit.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks code that was reviewed as safe to share between applications.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target({ ElementType.FIELD, ElementType.METHOD, ElementType.TYPE, ElementType.CONSTRUCTOR })
public @interface CodeSharingSafe
{
  /**
   * @return the rule the code was reviewed for
   */
  String value();
}
