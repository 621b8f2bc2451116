package oracle.adfinternal.controller.beans;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;

import oracle.adf.controller.metadata.model.beans.ManagedBeanScopeType;
import oracle.adf.controller.resource.ExceptionKey;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.state.ViewPortContextImpl;
import oracle.adfinternal.controller.util.LogUtils;
import oracle.adfinternal.controller.util.Utils;

/**
 * Runs the life cycle methods of managed beans: the method annotated
 * <code>@PostConstruct</code> after a bean is created and the one annotated
 * <code>@PreDestroy</code> before it leaves its scope. The annotations are
 * recognized by their simple names, so that those of
 * <code>javax.annotation</code> and <code>jakarta.annotation</code> both
 * work. A life cycle method takes no parameters and is not static; the
 * bean's own class is searched first, then its superclasses.
 */
public final class AnnotationUtils
{
  private AnnotationUtils()
  {
  }

  /**
   * Runs the <code>@PostConstruct</code> method of a new bean, if it has
   * one. When the bean also has a <code>@PreDestroy</code> method and lives
   * in a scope the controller keeps (page flow or view scope), the method is
   * recorded in that scope's {@link PreDestroyCache}, so that clearing the
   * scope runs it.
   * @param bean the new bean
   * @param beanName its name
   * @param scope its scope
   * @throws javax.faces.FacesException if the method fails
   */
  public static void runPostConstructIfSpecified(Object bean, String beanName, ManagedBeanScopeType scope)
  {
    Method postConstruct = findAnnotatedMethod(bean.getClass(), POST_CONSTRUCT);
    if (postConstruct != null)
    {
      if (LOG.isFine())
        LOG.fine("ADFc: running @PostConstruct method " + postConstruct.getName() + " of bean " + beanName);
      try
      {
        invoke(postConstruct, bean);
      }
      catch (Exception e)
      {
        throw Utils.createAndLogFacesException(ExceptionKey.POST_CONSTRUCT_FAILED, cause(e),
                                               postConstruct.getName(), beanName);
      }
    }

    Method preDestroy = findAnnotatedMethod(bean.getClass(), PRE_DESTROY);
    if (preDestroy != null)
    {
      Map<String, Object> scopeMap = getControllerScopeMap(scope);
      if (scopeMap != null)
      {
        PreDestroyCache cache;
        synchronized (scopeMap)
        {
          Object found = scopeMap.get(PRE_DESTROY_CACHE_KEY);
          if (found instanceof PreDestroyCache)
          {
            cache = (PreDestroyCache)found;
          }
          else
          {
            cache = new PreDestroyCache();
            scopeMap.put(PRE_DESTROY_CACHE_KEY, cache);
          }
        }
        cache.put(beanName, preDestroy.getName());
      }
    }
  }

  /**
   * Runs the <code>@PreDestroy</code> method of a bean that leaves its
   * scope, if it has one. A failure is logged, not thrown.
   * @param bean the bean
   * @param beanName its name
   * @param scope the scope it leaves
   */
  public static void runPreDestroyIfSpecified(Object bean, String beanName, ManagedBeanScopeType scope)
  {
    Method preDestroy = findAnnotatedMethod(bean.getClass(), PRE_DESTROY);
    if (preDestroy != null)
      runPreDestroy(preDestroy, bean, beanName, String.valueOf(scope));
  }

  /**
   * Runs the <code>@PreDestroy</code> method that a scope's cache recorded
   * for a bean, if it recorded one. A failure is logged, not thrown.
   * @param bean the bean
   * @param beanName its name
   * @param cache the cache of the scope the bean leaves
   */
  public static void runPreDestroyIfSpecified(Object bean, String beanName, PreDestroyCache cache)
  {
    String methodName = cache.getMethodName(beanName);
    if (methodName == null || bean == null)
      return;
    Method preDestroy = findAnnotatedMethod(bean.getClass(), PRE_DESTROY);
    if (preDestroy != null && preDestroy.getName().equals(methodName))
      runPreDestroy(preDestroy, bean, beanName, null);
  }

  private static void runPreDestroy(Method preDestroy, Object bean, String beanName, String scope)
  {
    if (LOG.isFine())
      LOG.fine("ADFc: running @PreDestroy method " + preDestroy.getName() + " of bean " + beanName);
    try
    {
      invoke(preDestroy, bean);
    }
    catch (Exception e)
    {
      LOG.warning("PRE_DESTROY_FAILED", new Object[] { preDestroy.getName(), beanName, scope, cause(e) });
    }
  }

  /**
   * The scope map the controller keeps for a bean scope in the current
   * request, or null for the scopes JSF keeps.
   */
  private static Map<String, Object> getControllerScopeMap(ManagedBeanScopeType scope)
  {
    if (scope != ManagedBeanScopeType.pageFlow && scope != ManagedBeanScopeType.view)
      return null;
    AdfcContext adfcContext = AdfcContext.getCurrentInstance();
    ViewPortContextImpl viewPort = adfcContext.getCurrentViewPort();
    if (viewPort == null)
      return null;
    if (scope == ManagedBeanScopeType.pageFlow)
      return viewPort.getPageFlowScopeMap(adfcContext);
    return viewPort.getViewScope(adfcContext);
  }

  private static Method findAnnotatedMethod(Class<?> beanClass, String annotationName)
  {
    for (Class<?> c = beanClass; c != null && c != Object.class; c = c.getSuperclass())
    {
      for (Method method : c.getDeclaredMethods())
      {
        if (method.getParameterCount() != 0 || Modifier.isStatic(method.getModifiers()))
          continue;
        for (Annotation annotation : method.getAnnotations())
        {
          if (annotation.annotationType().getSimpleName().equals(annotationName))
            return method;
        }
      }
    }
    return null;
  }

  private static void invoke(Method method, Object bean)
    throws IllegalAccessException, InvocationTargetException
  {
    method.setAccessible(true);
    method.invoke(bean);
  }

  private static Throwable cause(Exception e)
  {
    if (e instanceof InvocationTargetException && e.getCause() != null)
      return e.getCause();
    return e;
  }

  private static final ADFLogger LOG = LogUtils.createADFLogger(AnnotationUtils.class);

  private static final String POST_CONSTRUCT = "PostConstruct";
  private static final String PRE_DESTROY = "PreDestroy";

  // the key under which a scope map holds its PreDestroyCache (ScopeMap reads it)
  private static final String PRE_DESTROY_CACHE_KEY = "oracle.adf.controller.managedBeanPreDestroy";
}
