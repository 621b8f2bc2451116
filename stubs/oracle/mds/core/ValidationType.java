// Stand-in for Oracle MDS's ValidationType: which validation MetadataObject.validate runs.
package oracle.mds.core;

/**
 * Kinds of validation of a metadata object.
 */
public enum ValidationType
{
  /** Every validation the store supports (the stand-in: well-formedness). */
  ALL_VALIDATION
}
