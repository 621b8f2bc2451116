package example;

import java.io.Serializable;

import javax.faces.event.ActionEvent;

import oracle.adfinternal.controller.util.model.AdfmInterface;

/**
 * Page-flow-scoped bean of the edit task flow: its changes are data that
 * is not committed until the task flow returns with a commit.
 */
public class Editor implements Serializable
{
  public int getChanges()
  {
    return mChanges;
  }

  public void change(ActionEvent event)
  {
    // Page-flow scoped, so every new instance of the edit task flow starts counting at 0.
    mChanges++;
    // no ADF Model here: the application says that its data is uncommitted
    AdfmInterface.getInstance().markDataDirty();
  }

  private int mChanges;
  private static final long serialVersionUID = 1L;
}
