/*
 * Tests the database save point manager on an in-memory H2 database. System properties name the
 * data source, its connection URL and the expiration, and actAs binds an ADF context whose request
 * reports the given user as remote user. A save point stored for one user must be invisible to
 * another. One stored with a 2 second expiration must be gone after it expires, while one stored
 * with the default expiration stays. cleanUp clears the properties and the thread's context after
 * each test.
 */
package oracle.adfinternal.controller.savepoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import oracle.adf.controller.savepoint.SavePointAttributes;
import oracle.adf.share.ADFContext;
import oracle.adfinternal.controller.state.RootViewPortSaveState;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The database save point manager on the Oracle database stand-in: a user sees only his own save points, and
 * a save point is gone once its time to live has passed.
 */
public class DBSavePointManagerTest
{
  @AfterEach
  public void cleanUp()
  {
    // The properties are JVM-wide, so they are cleared to keep them from reaching other tests.
    System.clearProperty(DATA_SOURCE);
    System.clearProperty(CONNECTION);
    System.clearProperty(EXPIRATION);
    // Unbinds the context that actAs left on this thread.
    ADFContext.resetADFContext(null);
  }

  @Test
  public void filtersByOwnerAndExpires() throws Exception
  {
    // the example application's data source, outside a web application
    System.setProperty(DATA_SOURCE, "jdbc/SavePointDS");
    // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive while the JVM runs, even when no
    // connection is open.
    System.setProperty(CONNECTION, "jdbc:h2:mem:savepoints;DB_CLOSE_DELAY=-1");
    // Obtained only after both properties are set.
    DBSavePointManagerImpl manager = DBSavePointManagerImpl.getInstance();

    // The expiration is set only while alice's save point is stored; the test relies on the value
    // being read at store time.
    System.setProperty(EXPIRATION, "2");
    String alices = store(manager, "alice", "Alice's");
    System.clearProperty(EXPIRATION);
    String bobs = store(manager, "bob", "Bob's");

    actAs("alice");
    assertTrue(manager.listSavePointIds().contains(alices));
    assertFalse(manager.listSavePointIds().contains(bobs));
    assertEquals("Alice's", manager.getSavePointAttributes(alices).getDescription());
    // Another user's save point reads as null rather than failing.
    assertNull(manager.getSavePointAttributes(bobs));
    // Bob reads his save point back afterwards, so removing it while acting as alice must have no
    // effect.
    manager.removeSavePoint(bobs);

    actAs("bob");
    // Bob sees his own save point along with its description.
    assertEquals("Bob's", manager.getSavePointAttributes(bobs).getDescription());
    // stored with no save state, it reads back as none
    assertNull(RootViewPortSaveState.deserialize(manager.getSavePointImpl(bobs).getSaveState()));

    // alice's time to live was 2 seconds; bob's is the configured default
    Thread.sleep(3600);
    // The sleep of 3.6 seconds exceeds alice's 2 second expiration.
    actAs("alice");
    assertFalse(manager.listSavePointIds().contains(alices));
    assertNull(manager.getSavePointImpl(alices));
    actAs("bob");
    // Bob's save point, stored with the default expiration, is still listed.
    assertTrue(manager.listSavePointIds().contains(bobs));
  }

  private static String store(DBSavePointManagerImpl manager, String user, String description)
  {
    actAs(user);
    SavePointAttributes attributes = new SavePointAttributes();
    attributes.setDescription(description);
    String id = manager.generateSavePointId();
    // Stores the serialized form of a null save state, which reads back as null.
    manager.storeSavePoint(id, new SavePointImpl(attributes, user, RootViewPortSaveState.serialize(null)));
    return id;
  }

  private static void actAs(final String user)
  {
    // The request proxy answers getRemoteUser with the given user and null for every other method.
    Object request = Proxy.newProxyInstance(DBSavePointManagerTest.class.getClassLoader(),
                                            new Class<?>[] { HttpServletRequest.class },
                                            (proxy, method, args) ->
                                              method.getName().equals("getRemoteUser") ? user : null);
    // Replaces any context bound before, so each call switches the current user.
    ADFContext.initADFContext(null, null, request, null);
  }

  /**
   * Property naming the data source that the manager looks up.
   */
  private static final String DATA_SOURCE = "oracle.adf.controller.savepointDatasource";
  /**
   * Connection property; its value is the H2 URL used as the data source.
   */
  private static final String CONNECTION = "oracle.adf.share.connections.SavePoint";
  /**
   * Expiration in seconds; without it the manager uses its default.
   */
  private static final String EXPIRATION = "oracle.adf.controller.savepointExpiration";
}
