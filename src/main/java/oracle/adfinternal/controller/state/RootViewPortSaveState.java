/*
 * Bundles a root view port with its view scopes and page flow scopes so they can be turned into a
 * byte array with Java object serialization and rebuilt later. serialize writes the whole object
 * graph into a SerializedForm, and deserialize reads it back and casts it to this type. A null
 * state becomes an empty byte array, and a null or empty form becomes null again, so the two
 * round-trip. I/O and class-lookup failures are rethrown as save point exceptions.
 */
package oracle.adfinternal.controller.state;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;

import oracle.adf.controller.resource.ExceptionKey;
import oracle.adfinternal.controller.savepoint.SavePointUtil;

/**
 * Serializable holder for the state of a root view port
 * together with its view scopes and page flow scopes.
 */
public class RootViewPortSaveState implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    private RootViewPortContextImpl mRootViewPort;
    private Collection<PageFlowScope> mPageFlowScopes;
    private Collection<ViewScope> mViewScopes;
        
    /**
     * Keeps the given references as they are, without copying the collections, so the caller must
     * not change them before serialization.
     */
    public RootViewPortSaveState(RootViewPortContextImpl rootViewPort,
                                 Collection<ViewScope> viewScopes,
                                 Collection<PageFlowScope> pageFlowScopes) {
        mRootViewPort = rootViewPort;
        mViewScopes = viewScopes;
        mPageFlowScopes = pageFlowScopes;
    }
    
    public Collection<PageFlowScope> getPageFlowScopes() {
        return mPageFlowScopes;
    }
    
    public Collection<ViewScope> getViewScopes() {
        return mViewScopes;
    }
    
    public RootViewPortContextImpl getRootViewPort() {
        return mRootViewPort;
    }
    
    public static SerializedForm serialize(RootViewPortSaveState saveState) {
        SerializedForm result;
        
        // A null state is written as a zero-length form, which deserialize maps back to null.
        if (saveState == null) {
            return new SerializedForm(new byte[] {});
        }
        
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(saveState);
            // Flushing pushes any block data still buffered in the ObjectOutputStream into bos;
            // without it, toByteArray could return truncated bytes.
            oos.flush();
            
            result = new SerializedForm(bos.toByteArray());
        }
        catch (IOException ioex) {
            throw SavePointUtil.createAndLogSavePointException(ExceptionKey.SAVEPOINT_SERIALIZE_FAILED,
                                                               ioex);
        }
        
        return result;
    }
    
    public static RootViewPortSaveState deserialize(SerializedForm serializedForm) {
        RootViewPortSaveState saveState;
        ObjectInputStream ois = null;
        
        if (serializedForm == null || serializedForm.getBytes().length == 0) {
            return null;
        }
            
        try {
            ois = new ObjectInputStream(new ByteArrayInputStream(serializedForm.getBytes()));
            // readObject rebuilds the root view port and both scope collections as one graph, so
            // objects they share stay shared after restore.
            saveState = (RootViewPortSaveState)ois.readObject();
        }
        catch (IOException ioex) {
            throw SavePointUtil.createAndLogSavePointException(ExceptionKey.SAVEPOINT_DESERIALIZE_FAILED,
                                                               ioex);
        }
        catch (ClassNotFoundException cnfex) {
            throw SavePointUtil.createAndLogSavePointException(ExceptionKey.SAVEPOINT_DESERIALIZE_FAILED,
                                                               cnfex);
        }
        finally {
            // ois stays null when the ObjectInputStream constructor itself fails, for example on a
            // bad stream header, so close is only attempted on a stream that was opened.
            if (ois != null) {
                try {
                    ois.close();
                }
                catch (IOException ex) {
                    throw SavePointUtil.createAndLogSavePointException(ExceptionKey.SAVEPOINT_DESERIALIZE_FAILED,
                                                                       ex);
                }
            }
        }
        
        return saveState;
    }
    
    /**
     * Serialized bytes of a save state
     */
    public static class SerializedForm implements Serializable {
        private static final long serialVersionUID = 1L;
        
        private byte[] mBytes;
        
        SerializedForm(byte[] bytes) {
            // Copying means later changes to the caller's array do not alter the stored bytes,
            // while getBytes hands out the stored array itself.
            mBytes = Arrays.copyOf(bytes,bytes.length);
        }
        
        public byte[] getBytes() {
            return mBytes;
        }
    } 
}
