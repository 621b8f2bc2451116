// Stand-in for Oracle MDS's MetadataObject: one parsed copy of a metadata document with client objects.
package oracle.mds.core;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.mds.mopart.MOPart;
import oracle.mds.naming.DocumentName;
import oracle.mds.persistence.PDocument;

import org.w3c.dom.Document;

/**
 * One copy of a metadata document: its DOM, name, key, base part (with the location) and the
 * client objects callers cache on it. Immutable objects are shared through the session; a
 * mutable one owns a private copy of the DOM.
 */
public class MetadataObject
{
  MetadataObject(DocumentName name, MOKey key, String location, Document document)
  {
    mName = name;
    mKey = key;
    mParts = Collections.singletonList(new MOPart(MOPart.MOPartType.BASE, new PDocument(location)));
    mDocument = document;
  }

  /**
   * @return a new metadata object with the same name, key and parts over a deep copy of the DOM
   */
  MetadataObject createMutableCopy()
  {
    String location = mParts.get(0).getPDocument().getDocumentLocation();
    return new MetadataObject(mName, mKey, location, (Document)mDocument.cloneNode(true));
  }

  /**
   * @return the DOM of the document
   */
  public Document getDocument()
  {
    return mDocument;
  }

  /**
   * @return the absolute document name
   */
  public String getName()
  {
    return mName.getAbsoluteName();
  }

  /**
   * @return the key of this copy
   */
  public MOKey getMOKey()
  {
    return mKey;
  }

  /**
   * @return a reference to this object by name
   */
  public MOReference getReference()
  {
    return new MOReference(mName);
  }

  /**
   * @return the parts: one BASE part (the stand-in has no customizations)
   */
  public Iterable<MOPart> getParts()
  {
    return mParts;
  }

  /**
   * @param key client key
   * @return the object stored under the key, or null
   */
  public Object getClientObject(String key)
  {
    return mClientObjects.get(key);
  }

  /**
   * Stores an object under a key; null removes it.
   * @param key client key
   * @param value the object
   */
  public void setClientObject(String key, Object value)
  {
    if (value == null)
      mClientObjects.remove(key);
    else
      mClientObjects.put(key, value);
  }

  /**
   * Removes the object stored under the key.
   * @param key client key
   */
  public void clearClientObjects(String key)
  {
    mClientObjects.remove(key);
  }

  /**
   * Validates the object. Reading it already checked that it is well-formed, so this only
   * checks that a document is present.
   * @param session the session (unused)
   * @param types the kinds of validation
   * @throws ValidationException if there is no document
   */
  public void validate(MDSSession session, ValidationType... types)
    throws ValidationException
  {
    if (mDocument == null || mDocument.getDocumentElement() == null)
      throw new ValidationException("No document for " + mKey, null);
  }

  @Override
  public String toString()
  {
    return "MetadataObject[" + mKey + "]";
  }

  private final DocumentName mName;
  private final MOKey mKey;
  private final List<MOPart> mParts;
  private final Document mDocument;
  private final Map<String, Object> mClientObjects = new ConcurrentHashMap<String, Object>();
}
