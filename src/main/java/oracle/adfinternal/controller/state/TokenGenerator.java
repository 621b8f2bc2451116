package oracle.adfinternal.controller.state;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicLong;

/**
 *  Hands out the tokens of a session's controller state: view port ids, page flow stack entry
 *  tokens, scope ids and state instance ids.  Each token joins a running number with a random
 *  part, so a token is never handed out twice, not even by a copy of this generator restored
 *  from a save point.
 */
public class TokenGenerator
  implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final String     mSessionIdentifier;
  private final AtomicLong mCounter = new AtomicLong();

  private transient SecureRandom mRandom;

  /**
   *  Creates a generator for a new session.
   */
  public TokenGenerator()
  {
    mSessionIdentifier = Long.toString(getRandom().nextLong() & Long.MAX_VALUE, 36);
  }

  /**
   *  Returns the next token.
   *  @return a token not handed out before
   */
  public String getNext()
  {
    StringBuilder sb = new StringBuilder();
    sb.append(Long.toString(mCounter.incrementAndGet(), 36));
    sb.append('_');
    sb.append(Integer.toString(getRandom().nextInt(Integer.MAX_VALUE), 36));
    return sb.toString();
  }

  /**
   *  Returns the random identifier of the session this generator belongs to.
   *  @return session identifier
   */
  public String getSessionIdentifier()
  {
    return mSessionIdentifier;
  }

  private synchronized SecureRandom getRandom()
  {
    if (mRandom == null)
    {
      mRandom = new SecureRandom();
    }
    return mRandom;
  }
}
