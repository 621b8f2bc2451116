package example;

import java.io.Serializable;

import org.apache.myfaces.trinidad.event.ReturnEvent;

/**
 * Session-scoped bean that keeps the value the last dialog returned to the
 * component that launched it.
 */
public class DialogResult implements Serializable
{
  public Object getValue()
  {
    return mValue;
  }

  /**
   * The return listener of the launching component.
   */
  public void returned(ReturnEvent event)
  {
    // Each return overwrites the value of the one before; the value is null until a dialog
    // returns.
    mValue = event.getReturnValue();
  }

  private Object mValue;
  private static final long serialVersionUID = 1L;
}
