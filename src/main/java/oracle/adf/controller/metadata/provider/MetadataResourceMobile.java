package oracle.adf.controller.metadata.provider;

/**
 * A metadata resource that may hold mobile task flows
 * (<code>adfc-mobile-config</code> documents).
 */
public interface MetadataResourceMobile
{
}
