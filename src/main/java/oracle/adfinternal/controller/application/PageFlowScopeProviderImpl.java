package oracle.adfinternal.controller.application;

import java.util.Map;

import javax.faces.context.FacesContext;

import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.state.PageFlowScopeStack;
import oracle.adfinternal.controller.state.ViewPortContextImpl;

import org.apache.myfaces.trinidad.context.PageFlowScopeProvider;

/**
 * Gives Trinidad (<code>#{pageFlowScope}</code>, dialogs) the page-flow
 * scope of the task flow running in the current view port.
 */
public class PageFlowScopeProviderImpl
  extends PageFlowScopeProvider
{
  @Override
  public Map<String, Object> getPageFlowScope(FacesContext context)
  {
    AdfcContext adfcContext = AdfcContext.getCurrentInstance();
    return adfcContext.getCurrentViewPort().getPageFlowScopeMap(adfcContext);
  }

  @Override
  public Map<String, Object> pushPageFlowScope(FacesContext context, boolean copyParent)
  {
    AdfcContext adfcContext = AdfcContext.getCurrentInstance();
    return getScopeStack(adfcContext).push(adfcContext, copyParent);
  }

  @Override
  public Map<String, Object> popPageFlowScope(FacesContext context, boolean discardScope)
  {
    AdfcContext adfcContext = AdfcContext.getCurrentInstance();
    PageFlowScopeStack stack = getScopeStack(adfcContext);
    Map<String, Object> scope = stack.peek(adfcContext);
    stack.pop(adfcContext, discardScope);
    return scope;
  }

  /**
   * The state token of the current view port, which carries the page-flow
   * scope, is already in every action and redirect URL the view handler
   * makes.
   */
  @Override
  public String encodeCurrentPageFlowScopeURL(FacesContext context, String url)
  {
    return url;
  }

  private static PageFlowScopeStack getScopeStack(AdfcContext adfcContext)
  {
    ViewPortContextImpl viewPort = adfcContext.getCurrentViewPort();
    return viewPort.getPageFlowStack().peek().getPageFlowScopeStack();
  }
}
