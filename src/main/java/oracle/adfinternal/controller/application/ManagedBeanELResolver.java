package oracle.adfinternal.controller.application;

import java.beans.FeatureDescriptor;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

import javax.el.ELContext;
import javax.el.ELResolver;
import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;

import oracle.adf.controller.metadata.model.beans.ManagedBean;
import oracle.adfinternal.controller.beans.ManagedBeanFactory;
import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.state.ViewPortContextImpl;

/**
 * Resolves the managed beans of the unbounded task flow and of the current
 * task flow, each in the scope its metadata names, creating a bean on first
 * use; and the <code>viewScope</code> object, the current view port's view
 * scope.
 */
public class ManagedBeanELResolver
  extends ELResolver
{
  @Override
  public Object getValue(ELContext elContext, Object base, Object property)
  {
    if (base != null || !(property instanceof String))
      return null;
    AdfcContext adfcContext = AdfcContext.getCurrentInstance();
    ViewPortContextImpl viewPort = (adfcContext == null) ? null : adfcContext.getCurrentViewPort();
    if (viewPort == null)
      return null;

    String name = (String)property;
    if (VIEW_SCOPE.equals(name))
    {
      elContext.setPropertyResolved(true);
      return viewPort.getViewScope(adfcContext);
    }

    ManagedBeanFactory factory = ManagedBeanFactory.getInstance();
    ManagedBean bean = factory.getManagedBeanInCurrentPageFlow(name);
    if (bean == null)
      bean = factory.getManagedBeanInAdfPageFlow(name);
    if (bean == null)
      return null;

    elContext.setPropertyResolved(true);
    ExternalContext externalContext = FacesContext.getCurrentInstance().getExternalContext();
    Map<String, Object> scope;
    switch (bean.getScope())
    {
      case none:
        return factory.instantiateBean(bean);
      case pageFlow:
        // page-flow and view scope maps create their beans themselves
        return viewPort.getPageFlowScopeMap(adfcContext).get(name);
      case view:
        return viewPort.getViewScope(adfcContext).get(name);
      case session:
        scope = externalContext.getSessionMap();
        break;
      case application:
        scope = externalContext.getApplicationMap();
        break;
      default:
        scope = externalContext.getRequestMap();
    }
    Object value = scope.get(name);
    if (value == null)
    {
      value = factory.instantiateBean(bean);
      scope.put(name, value);
    }
    return value;
  }

  @Override
  public Class<?> getType(ELContext elContext, Object base, Object property)
  {
    return null;
  }

  @Override
  public void setValue(ELContext elContext, Object base, Object property, Object value)
  {
  }

  @Override
  public boolean isReadOnly(ELContext elContext, Object base, Object property)
  {
    return false;
  }

  @Override
  public Iterator<FeatureDescriptor> getFeatureDescriptors(ELContext elContext, Object base)
  {
    return null;
  }

  @Override
  public Class<?> getCommonPropertyType(ELContext elContext, Object base)
  {
    return (base == null) ? Object.class : null;
  }

  /**
   * Orders this resolver before the others, JSF's implicit objects included,
   * so that <code>viewScope</code> is the view port's view scope. MyFaces
   * takes it as <code>org.apache.myfaces.EL_RESOLVER_COMPARATOR</code>.
   */
  public static class First
    implements Comparator<ELResolver>
  {
    public int compare(ELResolver first, ELResolver second)
    {
      return rank(first) - rank(second);
    }

    private static int rank(ELResolver resolver)
    {
      return (resolver instanceof ManagedBeanELResolver) ? 0 : 1;
    }
  }

  private static final String VIEW_SCOPE = "viewScope";
}
