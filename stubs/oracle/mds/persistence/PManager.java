// Stand-in for Oracle MDS's PManager: the persistence manager handed to dependency analyzers.
package oracle.mds.persistence;

/**
 * The persistence manager a document was read through. The stand-in's documents come from
 * URLs, so it has no members; analyzers receive it only as context.
 */
public interface PManager
{
}
