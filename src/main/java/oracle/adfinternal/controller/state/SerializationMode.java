package oracle.adfinternal.controller.state;

/**
 * The state serialization check setting.
 */
public enum SerializationMode {
    
    CHECK,
    
    NOCHECK,
    
    DEBUG
}
