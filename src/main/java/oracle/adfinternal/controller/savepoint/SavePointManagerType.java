package oracle.adfinternal.controller.savepoint;

/**
 * Enumerates the alternative ways to manage savepoints used by the ADF Controller.
 */
public enum SavePointManagerType
{
  /** Save point data is persisted/serialized to a database. */
  DATABASE,
  /** Save point data is stored in a Java object cache. */ 
  JAVA_OBJECT_CACHE;
};
