package oracle.adfinternal.controller.beans;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.el.ELException;
import javax.el.PropertyNotFoundException;
import javax.faces.FacesException;

import oracle.adf.controller.TaskFlowId;
import oracle.adf.controller.internal.util.ELInterface;
import oracle.adf.controller.metadata.MetadataService;
import oracle.adf.controller.metadata.model.PageFlow;
import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.beans.CollectionEntry;
import oracle.adf.controller.metadata.model.beans.ManagedBean;
import oracle.adf.controller.metadata.model.beans.ManagedBeanScopeType;
import oracle.adf.controller.metadata.model.beans.ManagedBeanType;
import oracle.adf.controller.metadata.model.beans.ManagedProperty;
import oracle.adf.controller.metadata.model.beans.ManagedPropertyType;
import oracle.adf.controller.metadata.model.beans.MapEntry;
import oracle.adf.controller.resource.ExceptionKey;
import oracle.adf.share.codesharing.audit.annotation.CodeSharingSafe;
import oracle.adf.share.logging.ADFLogger;
import oracle.adf.share.perf.StateTracker;
import oracle.adf.share.perf.Timer;
import oracle.adfinternal.controller.metrics.ControllerMetricDef;
import oracle.adfinternal.controller.metrics.ControllerTimerDef;
import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.state.ViewPortContextImpl;
import oracle.adfinternal.controller.util.JsfInterface;
import oracle.adfinternal.controller.util.LogUtils;
import oracle.adfinternal.controller.util.StateUtils;
import oracle.adfinternal.controller.util.TimedEvent;
import oracle.adfinternal.controller.util.TimedEventKey;
import oracle.adfinternal.controller.util.Utils;

public final class ManagedBeanFactory {

  private static final String APPLICATION_SCOPE = "applicationScope";
  private static final String SESSION_SCOPE = "sessionScope";
  private static final String PAGE_FLOW_SCOPE = "pageFlowScope";
  private static final String VIEW_SCOPE = "viewScope";
  private static final String REQUEST_SCOPE = "requestScope";

  // NOTE: the following implicit objects are given life (short life) of a request scope managed
  // bean scope
  private static final String COOKIE_IMPLICIT_OBJ = "cookie";
  private static final String FACES_CONTEXT_IMPLICIT_OBJ = "facesContext";
  private static final String HEADER_IMPLICIT_OBJ = "header";
  private static final String HEADER_VALUES_IMPLICIT_OBJ = "headerValues";
  private static final String INIT_PARAM_IMPLICIT_OBJ = "initParam";
  private static final String PARAM_IMPLICIT_OBJ = "param";
  private static final String PARAM_VALUES_IMPLICIT_OBJ = "paramValues";
  /**
   * Names are stored lower-cased, because getScope compares them against a lower-cased identifier.
   * initParam is left out because getScope maps it to application.
   */
  @CodeSharingSafe("MutableStaticField")
  private static final List<String> REQUEST_SCOPE_LIFESPAN =
              Arrays.asList(REQUEST_SCOPE.toLowerCase(), COOKIE_IMPLICIT_OBJ.toLowerCase(),
                            FACES_CONTEXT_IMPLICIT_OBJ.toLowerCase(), HEADER_IMPLICIT_OBJ.toLowerCase(),
                            HEADER_VALUES_IMPLICIT_OBJ.toLowerCase(), PARAM_IMPLICIT_OBJ.toLowerCase(),
                            PARAM_VALUES_IMPLICIT_OBJ.toLowerCase());
  @CodeSharingSafe("MutableStaticField")
  private static final ManagedBeanFactory INSTANCE = new ManagedBeanFactory();
  private static final ADFLogger LOG = LogUtils.createADFLogger(ManagedBeanFactory.class);

  private ManagedBeanFactory() {
  }

  /**
   * The factory holds no fields. Per-request state, the bean stack, lives in the request map.
   */
  public static ManagedBeanFactory getInstance() {
    return INSTANCE;
  }

  /**
   * Instantiate a new, initialized instance of the managed bean class.
   *
   * @param managedBean
   * @return Instance
   */
  private Object newInstance(ManagedBean managedBean) {
    Object bean = null;
    final String managedBeanName = managedBean.getName();
    Timer newBeanTimer =
      LogUtils.getTimer(ControllerTimerDef.BEAN_NEW, new String[] { managedBeanName });

    StateTracker beanScope = LogUtils.getStateTracker(ControllerMetricDef.BEAN_SCOPE, new String[]{managedBeanName});
    beanScope.update(managedBean.getScope());

    final TimedEvent event =
      LogUtils.createTimedEvent(TimedEventKey.INSTANTIATE_BEAN, LOG, newBeanTimer, new Object[0]);
    if (event.isEnabled()) {
      event.addContext(TimedEvent.CONTEXT.BEAN_NAME, managedBeanName);
      event.addContext(TimedEvent.CONTEXT.BEAN_CLASS, managedBean.getBeanClass());
      event.addContext(TimedEvent.CONTEXT.BEAN_SCOPE, managedBean.getScope().toString());
      event.addContext(managedBean.getParsingContext());
    }
    
    try {
      event.start();
      if (LOG.isFine()) {
        StringBuilder sb = new StringBuilder("ADFc: Instantiating managed bean: name = ");
        sb.append(managedBeanName);
        sb.append(" class = ");
        sb.append(managedBean.getBeanClass());
        sb.append(" scope = ");
        sb.append(managedBean.getScope().toString());
        ParsingContext pc = managedBean.getParsingContext();
        if (pc != null) {
          sb.append(" defined in = ");
          TaskFlowId id = pc.getTaskFlowId();
          if (id == null) {
            sb.append(pc.getDocumentName());
          } else {
            sb.append(id);
          }
        }
        LOG.fine(sb.toString());
      }

      Map requestMap = JsfInterface.getInstance().getRequestMap();
      List beanList = (List)requestMap.get("oracle.adf.controller.managedBeanStack");
      if (beanList == null) {
        beanList = new ArrayList();
        requestMap.put("oracle.adf.controller.managedBeanStack", beanList);
      }

      // The stack is request-scoped and holds the names of beans whose properties are still being
      // set, so meeting the same name again while it is on the stack means the definitions refer
      // to each other in a cycle.
      if (beanList.contains(managedBeanName)) {
        throw
          Utils.createAndLogFacesException(ExceptionKey.CYCLIC_BEAN_REF, null, managedBeanName);
      }

      Timer classTimer =
        LogUtils.getTimer(ControllerTimerDef.BEAN_CLASS_INSTANTIATE,
                          new String[] {managedBeanName, managedBean.getBeanClass()});
      try {
        classTimer.start();
        ClassLoader loader = Utils.getCurrentLoader(this);
        // The class is loaded without being initialized, so its static initializers run at
        // newInstance. Any failure here, including an Error, is reported as
        // CANNOT_INSTANTIATE_CLASS.
        Class beanClass = Class.forName(managedBean.getBeanClass(), false, loader);
        bean = beanClass.newInstance();
        // The timer is stopped only on success. The cleanup in the finally block runs either way.
        classTimer.stop();
      }
      catch (Throwable ex) {
        throw Utils.createAndLogFacesException(ExceptionKey.CANNOT_INSTANTIATE_CLASS,
                                               ex, managedBean.getBeanClass());
      } finally {
        classTimer.cleanup();
      }

      // The name is pushed only after the class has been instantiated and before properties are
      // set. Nested EL evaluation during property setting can then see it, and
      // evaluateValueBindingGet reads the last entry as the bean being built.
      beanList.add(managedBeanName);

      ManagedBeanType type = managedBean.getManagedBeanType();

      try {
        switch (type) {
          case EMPTY:
            // this is a bean without managed-properties where the facade bean class is not
            // implementing the List or Map interface
            beanList.remove(managedBeanName);
            return bean;
          case MANAGED_PROPERTIES:
            setManagedProperties(managedBean, bean);
            break;
          case LIST:
            // For LIST and MAP types the bean class itself must implement List or Map, because the
            // new instance is filled in place.
            copyListEntries(managedBean.getListEntries(), (List)bean, managedBean.getListValueClass(), managedBean.getScope());
            break;
          case MAP:
            copyMapEntries(managedBean.getMapEntries(), (Map)bean, managedBean.getMapKeyClass(),
                           managedBean.getMapValueClass(),
                           managedBean.getScope());
            break;
        }
      }
      catch (FacesException fe) {
        beanList.remove(managedBeanName);
        throw fe;
      }
      catch (ClassNotFoundException cnfe) {
        beanList.remove(managedBeanName);
        throw
          Utils.createAndLogFacesException(ExceptionKey.CANNOT_INSTANTIATE_CLASS, cnfe,
                                           managedBean.getBeanClass());
      }

      // Every path out of property setting removes the name again, so a later, unrelated reference
      // to the same bean in this request is not reported as a cycle.
      beanList.remove(managedBeanName);

  	  event.stop();
      return bean;
    } finally {
      event.cleanup();
    }
  }

  /**
   * Set bean properties from properties defined in Page/TaskFlow definition
   * @param managedBean
   * @param bean
   */
  private void setManagedProperties(ManagedBean managedBean, Object bean) {
    List<ManagedProperty> properties = managedBean.getManagedProperties();

    for (ManagedProperty prop : properties) {
      if (prop == null) {
        continue;
      }
      ManagedPropertyType type = prop.getPropertyType();
      try {
        switch (type) {
          case VALUE:
            setSimpleProperty(prop, bean, managedBean.getScope());
            break;
          case LIST:
            setListorArrayProperty(prop, bean, managedBean.getScope());
            break;
          case MAP:
            setMapProperty(prop, bean, managedBean.getScope());
            break;
        }
      }
      catch (FacesException fe) {
        throw fe;
      }
      catch (Exception ex) {
        throw
          Utils.createAndLogFacesException(ExceptionKey.CANNOT_SET_BEAN_PROPERTY, ex,
                                           prop.getPropertyName());
      }
    }
  }


  /**
   * Set simple bean property - manage conversion to primitive type if necessary
   * @param prop
   * @param bean
   * @param scope
   */
  private void setSimpleProperty(ManagedProperty prop, Object bean, ManagedBeanScopeType scope) {
    String propertyClass = prop.getPropertyClass();
    String propertyName = prop.getPropertyName();
    Object value = null;
    Class clazz = null;
    try {
      // The type is introspected only when no property-class is declared. If introspection finds
      // nothing, the declared class name is used instead.
      if (propertyClass == null) {
        // if the class name is not defined then lets try to figure it out
        clazz = PropertyUtils.getPropertyType(bean, propertyName);
      }
      if (clazz == null) {
        clazz = Utils.getClassConsideringPrimitives(propertyClass, this);
      }
      value = getConvertedValueOrNull(prop, clazz, scope);
      PropertyUtils.setSimpleProperty(bean, propertyName, value);
    }
    catch (FacesException fe) {
      throw fe;
    }
    catch (Throwable ex) {
      throw Utils.createAndLogFacesException(ExceptionKey.CANNOT_SET_BEAN_PROPERTY
                            , ex, propertyName);
    }
  }

  /**
   * Set list or array property in the bean.
   * A new <code>List</code> instance is created and assigned this array of items.
   * @param prop The property
   * @param bean The bean instance
   * @param scope the scope within which and where the prop is defined. Inforamtion is passed on to the property for validating references
   * @throws ClassNotFoundException
   */
  private void setListorArrayProperty(ManagedProperty prop, Object bean, ManagedBeanScopeType scope)
    throws ClassNotFoundException {
    String propertyName = prop.getPropertyName();
    Object result = null;
    Class propertyType = null;
    boolean getterIsArray = false;
    boolean getterIsNull = false;
    List valuesForBean = null;
    Class valueType = null;
    String listValuesClassName = prop.getListValueClass();

    try {
      result = PropertyUtils.getProperty(bean, propertyName);

      if (result == null) {
        getterIsNull = true;
      }

      // WARN: Can return null!!!
      propertyType = PropertyUtils.getPropertyType(bean, propertyName);

      getterIsArray = (propertyType != null) && propertyType.isArray();
    }
    catch (NoSuchMethodException nsme) {
      //NOTE: We dont know the property class. This can be the case if bean implements DynaBean
      LOG.warning(nsme);
    }
    catch (Throwable ex) {
      throw Utils.createAndLogFacesException(ExceptionKey.CANNOT_SET_BEAN_PROPERTY
                              , ex, propertyName);
    }

    // Only an array, a List, or a property whose type could not be found is accepted.
    if (!(getterIsArray || propertyType == null || List.class.isAssignableFrom(propertyType))) {
      //NOTE: Cannot set non-List/Array type
      throw Utils.createAndLogFacesException(ExceptionKey.CANNOT_SET_BEAN_PROPERTY
                              , null, propertyName);
    }

    // An existing List is filled in place and is not set back on the bean. An existing array keeps
    // its old elements first, followed by the new entries.
    if (!getterIsNull) {
      //NOTE: Getter is not null so need to copy its values (or use if List) and
      //  flush new values into it
      //NOTE: something weird here: result could be non-null but propertyType
      //  could still be null    
      if (getterIsArray) {
        //NOTE: copy all elements of old Array into List
        valuesForBean = new ArrayList();
        int len = Array.getLength(result);
        for (int i = 0; i < len; i++) {
          valuesForBean.add(Array.get(result, i));
        }
      } else {
        if (!(result instanceof List)) {
          //NOTE: Cannot set non-List/Array type
          throw Utils.createAndLogFacesException(ExceptionKey.CANNOT_SET_BEAN_PROPERTY
                              , null, propertyName);
        }
        valuesForBean = (List)result;
      }
    } else {
      // create a new list 
      valuesForBean = new ArrayList();
    }

    // if listValuesClassName is primitive, get its wrapper
    valueType = Utils.getClassConsideringPrimitives(listValuesClassName, this);
    copyListEntries(prop.getListEntries(), valuesForBean, valueType, scope);

    if (getterIsArray) {
      //NOTE: create new Array from valuesForBean and set it into the bean
      result = Array.newInstance(valueType, valuesForBean.size());
      //NOTE: values must be assign explicitly so typesafety is maintained
      setArrayPropertiesConsideringPrimitives(valuesForBean, valueType, result);
    } else {
      result = valuesForBean;
    }

    // The setter is called only for a new list or a rebuilt array, since an existing List has
    // already been updated in place.
    if (getterIsNull || getterIsArray) {
      //NOTE: getter was null or Array type so update the bean
      try {
        PropertyUtils.setProperty(bean, propertyName, result);
      }
      catch (Throwable ex) {
        throw
          Utils.createAndLogFacesException(ExceptionKey.CANNOT_SET_BEAN_PROPERTY,
                                           ex, propertyName);
      }
    }
  }

  /**
   * Set map property in the bean.
   * A new <code>Map</code> instance is created and assigned this array of map-entries.
   * @param prop The property
   * @param bean The bean instance
   * @param scope the scope within which and where the prop is defined. Inforamtion is passed on to the property for validating references
   */
  private void setMapProperty(ManagedProperty prop, Object bean, ManagedBeanScopeType scope) throws ClassNotFoundException {
    String propertyName = prop.getPropertyName();
    Class propertyClass = null;
    Map map = null;
    boolean noGetter = false;
    try {
      // A getter that returns a non-Map fails the cast here and is reported as
      // CANNOT_SET_BEAN_PROPERTY.
      map = (Map) PropertyUtils.getProperty(bean, propertyName);
      propertyClass = PropertyUtils.getPropertyType(bean, propertyName);
    }
    catch (NoSuchMethodException nsme) {
      //NOTE: We dont know the property class. This can be the case if bean implements DynaBean
      LOG.warning(nsme);
    }
    catch (Throwable ex) {
      throw
        Utils.createAndLogFacesException(ExceptionKey.CANNOT_SET_BEAN_PROPERTY, ex, propertyName);
    }
    
    if (propertyClass != null && !Map.class.isAssignableFrom(propertyClass)) {
      //NOTE: Cannot set non-Map property
      throw Utils.createAndLogFacesException(ExceptionKey.CANNOT_INSTANTIATE_CLASS
                            , null, propertyClass);
    }
    
    if (map == null) {
      map = new HashMap();
      // no getter exists in bean, need to instantiate new map object and setting it
      noGetter = true;
    }
 
    copyMapEntries(prop.getMapEntries(), map, prop.getMapKeyClass(),
                   prop.getMapValueClass(), scope);
    
    // The setter runs only when the getter gave null or could not be read. An existing Map keeps
    // its identity and simply gains the entries.
    if (noGetter) {
      // no getter exists in bean, we instantiate new map object and setting it      
      try {
        PropertyUtils.setProperty(bean, propertyName, map);
      }
      catch (Throwable ex) {
        throw
          Utils.createAndLogFacesException(ExceptionKey.CANNOT_SET_BEAN_PROPERTY,
                                           ex, propertyName);
      }
    }
    
  }

  /**
   * Copy values from list-entries into the output list.
   * @param listEntries
   * @param listBean
   * @param valueClassName className based on the 'value-type' of list-entry
   * @param scope the scope within which this list  is defined
   * @throws ClassNotFoundException thrown if there isn't a class for the valueClassName
   */
  private void copyListEntries(List<CollectionEntry> listEntries, List listBean,
                               String valueClassName, ManagedBeanScopeType scope) throws ClassNotFoundException {
    // if listValuesClassName is primitive, get its wrapper
    Class clazz = Utils.getClassConsideringPrimitives(valueClassName, this);
    copyListEntries(listEntries, listBean, clazz, scope);
  }

  /**
   * Copy values from list-entries into the output list.
   * @param listEntries
   * @param listBean
   * @param listValuesClass class based on the 'value-type' of list-entry
   * @param scope the scope within which this list  is defined
   */
  private void copyListEntries(List<CollectionEntry> listEntries, List listBean,
                               Class listValuesClass, ManagedBeanScopeType scope) {
    if (listEntries.isEmpty()) {
      return;
    }
    for (CollectionEntry entry : listEntries) {
      Object value = getConvertedValueOrNull(entry, listValuesClass, scope);
      listBean.add(value);
    }
  }


  private void copyMapEntries(List<MapEntry> mapEntries, Map mapBean,
                              String keyClassName, String valueClassName, ManagedBeanScopeType scope) throws ClassNotFoundException {
    // An empty entry list returns before the key and value classes are resolved, so bad class
    // names go unreported for empty maps. The String overload of copyListEntries, by contrast,
    // resolves its class first.
    if (mapEntries.isEmpty()) {
      return;
    }
    Class keyClass = Utils.getClassConsideringPrimitives(keyClassName, this);
    Class valueClass = Utils.getClassConsideringPrimitives(valueClassName, this);
    for (MapEntry entry : mapEntries) {
      Object key = getConvertedValue(entry.getKey(), keyClass, scope);
      Object value = getConvertedValueOrNull(entry, valueClass, scope);
      // A key that appears twice keeps the value of its later entry. A null key string becomes a
      // null key.
      mapBean.put(key, value);
    }
  }

  private Object getConvertedValueOrNull(CollectionEntry entry, Class clazz, ManagedBeanScopeType scope) {
    Object value = null;
    String valueStr = entry.getValue();
    // valueStr is null if this list value is set to <null-value/> in the definition xml
    if (!entry.isNullValue()) {
      value = getConvertedValue(valueStr, clazz, scope);
    }
    return value;
  }

  private Object getConvertedValue(String valueStr, Class clazz, ManagedBeanScopeType scope) {
    if (valueStr == null) {
      return null;
    }
    else if (ELInterface.getInstance().isExpression(valueStr)) {
      // EL Expression
      return evaluateValueBindingGet(valueStr, scope);
    } else {
      return Utils.getConvertedValueConsideringPrimitives( valueStr, clazz);
    }

  }


  /**
   * Evaluates EL Expressions and checks whether refd beans (if any) have correct lifespan
   *
   * @param value EL Expression
   * @return value of Expression
   */
  private Object evaluateValueBindingGet(String value, ManagedBeanScopeType scope) {
    Object result = null;
    // The lifespan check runs before evaluation, so a value from a shorter scope is rejected
    // without ever being evaluated.
    if (!hasValidLifespan(value, scope)) {
      List beanList =
        (List)JsfInterface.getInstance().getRequestMap().get("oracle.adf.controller.managedBeanStack");

      // The last stack entry is the bean whose property is being set, which is the one named in
      // the scope error.
      String beanName = (String)beanList.get(beanList.size() - 1);
      throw Utils.createAndLogFacesException(ExceptionKey.SCOPE_TOO_SHORT, null, value, beanName);
    }

    try {
      result = ELInterface.getInstance().getExpression(value, null, null);
    }
    catch (PropertyNotFoundException ex) {
      throw
        Utils.createAndLogFacesException(ExceptionKey.BINDING_EXPRESSION_FAILED, ex);
    }

    return result;
  }
  
  /**
   * Checks whether the lifespan of a value is long enough for the given scope
   * @param value
   * @return
   */
  private boolean hasValidLifespan(String value, ManagedBeanScopeType scope) {
    ManagedBeanScopeType valueScope = null;
    if(isMixedVBExpression(value)) {
        // we have an EL value
        valueScope = getNarrowestScopeFromExpression(value);
    } else {
        valueScope = getScopeForSingleExpression(value);
    }
      
    // A value whose scope is none may be used by a bean of any scope.
    if (valueScope != null && valueScope.equals(ManagedBeanScopeType.none)) {
        return true;
    }
    // TODO - better handle scope = none here
    if (scope != null && !scope.equals(ManagedBeanScopeType.none)) {
      // A null here means no segment of a mixed expression had a scope, so the value is treated
      // like a constant that lives as long as the application.
      if (valueScope == null) {
        // a constant
        valueScope = ManagedBeanScopeType.application;
      }
      // a higher value for scope indicates a higher lifespan
      if (scope.compareTo(valueScope) <= 0) {
        return true;
      } else {
        return false;
      }
    } else if(valueScope == null || valueScope.equals(ManagedBeanScopeType.none)) {
        return true;
     }
      

    return false;
  }

    /**
     *
     * @param expression - the expression to review
     * @return
     */
    private ManagedBeanScopeType getNarrowestScopeFromExpression(String expression) {
        List<String> expressions = getExpressionsFromString(expression);
        // A value of 0 marks that no scoped segment has been seen yet. Segments with no scope or
        // scope none are skipped, so the result is null when none of them has a scope.
        int shortestScope = 0;
        int currentScope = 0;
        ManagedBeanScopeType scope = null;
        ManagedBeanScopeType result = null;
        for(String expr : expressions) {
            scope = getScopeForSingleExpression(expr);
            if(null == scope || scope.equals(ManagedBeanScopeType.none)) {
                // no scope in this expression.
                continue;
            }
            currentScope = scope.getLifespan();
            if(0 == shortestScope){
                // no current shortest -- this is it.
                shortestScope = currentScope;
                result = scope;
            } else {
                if(currentScope < shortestScope) {
                    shortestScope = currentScope;
                    result = scope;                    
                } // else
                    // no need to change anything
            }
        }
      return result;
    }

  /**
     * Return boolean indicating whether or not the string expresssion has the form 
     * of a mixed value binding. mixed value binding is defined as a string that contains
     * one or more EL expressions combined with other text.
     * E.g.: "#{appScopeBean.someStringValue}#{titles[initParam["journeyPrefix"]]}" -- returns false
     * "abc#{appScopeBean.someStringValue}##{titles[initParam["journeyPrefix"]]}" -- returns true
     * 
     * @param expression
     * @return boolean value indicating whether or not the expression is a mixed VB expression
     */
  private boolean isMixedVBExpression(String expression) {
    if (null == expression) {
      return false;
    }

    // TODO: Should this be asking the EL interface if it is an expression?
    if (expression.startsWith("#{") && expression.endsWith("}")) {
      return false;
    }

    // Instead of a naive check for startsWith('#{') just ask the EL interface directly
    return ELInterface.getInstance().isExpression(expression);
  }

  /**
   * Given a single expression (e.g. #{foo.bar} or #{myBean}) find the scope. Handles bracket notation
   * for the original expression (e.g. #{pageFlowScope['foo']} will result in pageFlowScope).
   * @param value original expression
   * @return scope of the expression
   */
  private ManagedBeanScopeType getScopeForSingleExpression(String value) {
    String[] firstSegment = new String[1];
    ManagedBeanScopeType valueScope = getScope(value, firstSegment);
    // A null scope means the identifier is neither a known scope or implicit object nor a key in
    // any scope map. The bean definitions are consulted next, and a name found nowhere counts as
    // application scope, which never fails the lifespan check.
    if (null == valueScope) {
        // *always* check current and top level page flow first. Re-use of the same name within a journey is the exceptional case.
        ManagedBean referred = getManagedBeanInCurrentPageFlow(firstSegment[0]);
        if(null == referred) {
            referred = getManagedBeanInAdfPageFlow(firstSegment[0]);
        }

        if (null != referred) {
            valueScope = referred.getScope();
        } else {
            // a constant
            valueScope = ManagedBeanScopeType.application;
        }
    }
    return valueScope;
  }

  /**
     * return a map of the managed beans available in the current task flow.
     * @param includeHigherScopes
     * @return
     */
    public Map<String, ManagedBean> getManagedBeansInCurrentPageFlow(boolean includeHigherScopes) {

        Map<String, ManagedBean> beans = new HashMap<String, ManagedBean>();
        AdfcContext adfcContext = AdfcContext.getCurrentInstance();
        ViewPortContextImpl viewPort = adfcContext.getCurrentViewPort();
        // With no current view port the map is empty.
        if (viewPort == null) {
            return beans;
        }

        // Top-level beans are added first, except those scoped to pageFlow, so that beans of the
        // current flow overwrite them when the names match. When the current flow is the top-level
        // flow, its beans come in through putAll below instead.
        if (includeHigherScopes && !StateUtils.inAdfPageFlow(viewPort)) {
            PageFlow top = MetadataService.getInstance().getAdfPageFlow();
            Map<String, ManagedBean> topBeans = top.getManagedBeans();
            for (ManagedBean bean : topBeans.values()) {
                if (!bean.getScope().equals(ManagedBeanScopeType.pageFlow))
                    beans.put(bean.getName(), bean);
            }
        }

        PageFlow flow = StateUtils.getCurrentPageFlow(viewPort);
        if (flow != null) {
            beans.putAll(flow.getManagedBeans());
        } // else - no page-flow active.

        return beans;
    }

    /**
     * Find the managed bean in use in the currently active pageflow
     * @param name - name of the managed bean
     * @return
     */
    public ManagedBean getManagedBeanInCurrentPageFlow(String name) {
        PageFlow flow;
        ViewPortContextImpl viewPort = AdfcContext.getCurrentInstance().getCurrentViewPort();
        if (viewPort == null) {
            return null;
        }
        flow = StateUtils.getCurrentPageFlow(viewPort);

        if (flow == null) {
            return null;
        }

        return flow.getManagedBeans().get(name);

    }

    /**
     * get the managed bean in the ADF metadata (or null if it doesn't exist at this level)
     * @param name
     * @return the managed bean referenced by name or null if not in metadata
     */
    public ManagedBean getManagedBeanInAdfPageFlow(String name) {
        PageFlow top = MetadataService.getInstance().getAdfPageFlow();
        ManagedBean bean = null;
        // Returns null for a null name or when no top-level flow exists.
        if(null != top && null != name) {
            bean = top.getManagedBeans().get(name);
        }

        return bean;
    }

  public Object instantiateBean(ManagedBean managedBeanDef) {
    Timer timer = LogUtils.getTimer(ControllerTimerDef.BEAN_INSTANTIATE, new String[]{managedBeanDef.getName()});
    try {
      timer.start();
      Object bean = newInstance(managedBeanDef);
      if (bean == null) {
        throw
          Utils.createAndLogFacesException(ExceptionKey.CANNOT_INSTANTIATE_CLASS, null,
                                           managedBeanDef.getBeanClass());
      }

      // The serializability warning runs before any post-construct method. Both run only after the
      // properties have been set.
      warnIfNotSerializable(managedBeanDef, bean);
      
      AnnotationUtils.runPostConstructIfSpecified(bean,
                                        managedBeanDef.getName(), managedBeanDef.getScope());
      timer.stop();
      return bean;
    } finally {
      timer.cleanup();
    }
  }
  
  /**
   * Parses a string and returns a list of top level list of expressions. 
   * E.g.: 
   * "#{appScopeBean.someStringValue}#{titles[initParam["journeyPrefix"]]}" -- returns a list of 2 entries
   * "#{appScopeBean.someStringValue}" first entry
   * "#{titles[initParam["journeyPrefix"]]}" second entry
   * 
   * @param expressionString the string to parse into expressions
   * @return a list of expressions found in the input string
   */
  private List<String> getExpressionsFromString(String expressionString) {
      
    if (null == expressionString) {
      return Collections.emptyList();
    }

    List<String> result = new ArrayList<String>();
    int i, j;
    int len = expressionString.length();
    int cur = 0;

    // as long as there are any remaining expressions
    while (cur < len && -1 != (i = expressionString.indexOf("#{", cur))) {
      // find the end of expression
      j = expressionString.indexOf("}", i + 2);
      if (-1 == j) {
        throw new ELException("Invalid expression: '" + expressionString + "'.");
      }
      cur = j + 1;
      result.add(expressionString.substring(i, cur));
    }
    return result;
  }


    /**
     * return the index of the first segment (dot or bracket)
     * for the input valueBinding. returns -1 if no dot or bracket exists
     * @param valueBinding
     * @return
     */
    private int getFirstSegmentIndex(String valueBinding) {
      int segmentIndex = valueBinding.indexOf('.');
      int bracketIndex = valueBinding.indexOf('[');
      if (segmentIndex < 0) {
          segmentIndex = bracketIndex;
      }
      else if (bracketIndex > 0 && segmentIndex > bracketIndex) {
          segmentIndex = bracketIndex;
      }
      return segmentIndex;
    }



  /**
   * Return the Scope based on the info available from the expression binding on which a given managed bean property is dependent.
   * @param valueBinding
   * @param outString - single element array. Filled with first segment of the value binding if non-null. Can be null.
   * @return
   */
  private ManagedBeanScopeType getScope(String valueBinding, String[] outString) {
    if (valueBinding == null || 0 == valueBinding.length()) {
      return null;
    }
    String value = stripBracketsIfNecessary(valueBinding);

    int segmentIndex = getFirstSegmentIndex(value);
    String identifier = value;
    // A segment index of 0 or -1 leaves the whole stripped expression as the identifier. For
    // example, "#{pageFlowScope['foo']}" strips to "pageFlowScope['foo']" and gives the identifier
    // "pageFlowScope".
    if (segmentIndex > 0) {
      identifier = value.substring(0, segmentIndex);
    }

    JsfInterface jsf = JsfInterface.getInstance();

    if (null != outString) {
      outString[0] = identifier;
    }
    // REQUEST_SCOPE_LIFESPAN holds lower-cased names, so the identifier is lower-cased to match
    // without regard to case.
    if (REQUEST_SCOPE_LIFESPAN.contains(identifier.toLowerCase())) {
      return ManagedBeanScopeType.request;
    } else if (identifier.equalsIgnoreCase("backingBeanScope")) {
      return ManagedBeanScopeType.backingBean;
    } else if (identifier.equalsIgnoreCase(VIEW_SCOPE)) {
      return ManagedBeanScopeType.view;
    } else if (identifier.equalsIgnoreCase(PAGE_FLOW_SCOPE)) {
      return ManagedBeanScopeType.pageFlow;
    } else if (identifier.equalsIgnoreCase(SESSION_SCOPE) ||
               identifier.equalsIgnoreCase("controllerContext")) {
      return ManagedBeanScopeType.session;
    } else if (identifier.equalsIgnoreCase(APPLICATION_SCOPE) ||
               identifier.equalsIgnoreCase(INIT_PARAM_IMPLICIT_OBJ)) {
      return ManagedBeanScopeType.application;
    } 

    // now that we have the identifier, map it to a result value.
    if (jsf.getRequestMap().get(identifier) != null) {
      return ManagedBeanScopeType.request;
    } else {
      // search viewScope first, then in page-flow scope, then in session, and at last app 
      AdfcContext adfcContext = AdfcContext.getCurrentInstance();
      ViewPortContextImpl viewPort = adfcContext.getCurrentViewPort();
      if (viewPort != null) {
        if (viewPort.getViewScope(adfcContext).get(identifier) != null) {
          return ManagedBeanScopeType.view;
        }
        else if (viewPort.getPageFlowScopeMap(adfcContext).get(identifier) !=
                 null) {
          return ManagedBeanScopeType.pageFlow;
        }
      }
      if (jsf.getSessionMap().get(identifier) != null) {
        return ManagedBeanScopeType.session;
      } else if (jsf.getApplicationMap().get(identifier) != null) {
        return ManagedBeanScopeType.application;
      }
    }
    // Reached only when the identifier is found in no scope map. The caller's outString has
    // already been filled, so it can still look the identifier up as a bean definition.
    return null;
  }

  /**
   * Strip the enclosing '#{' and '}' from an expression, e.g. foo.bar from #{foo.bar}.
   * Strings not starting with '#' are returned unchanged.
   * 
   * @param exp - can be null
   * @return the expression without its enclosing brackets, null if exp is null.
   * 
   * Throws ElException if it starts with '#' but is not like - '#{...}'.
   */
  private String stripBracketsIfNecessary(String exp) {
    //NOTE: strip of the #{} if necessary and then return string for search
    if (exp == null) {
      return null;
    }

    String expression = exp;
    int len = expression.length();

    // Callers never pass an empty string, because getScope returns early on one. "#{}" strips to
    // the empty string.
    if ('#' == expression.charAt(0)) {
      if ('{' != expression.charAt(1)) {
        throw new ELException("Invalid expression: " + expression);
      }
      if ('}' != expression.charAt(len - 1)) {
        throw new ELException("Invalid expression: " + expression);
      }

      expression = expression.substring(2, len - 1);
    }

    return expression;
  }

  /**
   * A full realization of how we need to set primitive types into an Array.
   * This access assumes:
   * 1. List is the same length as the array of target class. All entries are coerced to
   *    a target type before we get here
   * 2. List entries do not contain nulls when we have to set primitive properties.
   * @param list List with values to set into Array
   * @param listValueClass the type of entries in the list and also the array
   *                       (the Class.componentType)
   * @param array instance of a one-dimensional array. Whether or not instance is an array
   *              is ensured at time of method call.
   */
  private void setArrayPropertiesConsideringPrimitives(List list, Class listValueClass, Object array) {
    int len = list.size();
    for (int i = 0; i < len; ++i) {
      Object value = list.get(i);
      // Primitive arrays need the typed Array setters plus an explicit unboxing cast, and a null
      // element cannot be stored in one. Object arrays take Array.set directly.
      if (listValueClass.isPrimitive()) {
        if (value == null) {
          throw
            Utils.createAndLogFacesException(ExceptionKey.CANNOT_SET_NULL, null,
                                             listValueClass);
        }
        //NOTE: it would be equivalent to perform reflection on Array and invoke 
        //  "Array.set"+<Type> with value assigned into array
        if (listValueClass == boolean.class) {
          Array.setBoolean(array, i, ((Boolean)value).booleanValue());
        } else if (listValueClass == byte.class) {
          Array.setByte(array, i, ((Byte)value).byteValue());
        } else if (listValueClass == double.class) {
          Array.setDouble(array, i, ((Double)value).doubleValue());
        } else if (listValueClass == float.class) {
          Array.setFloat(array, i, ((Float)value).floatValue());
        } else if (listValueClass == int.class) {
          Array.setInt(array, i, ((Integer)value).intValue());
        } else if (listValueClass == char.class) {
          Array.setChar(array, i, ((Character)value).charValue());
        } else if (listValueClass == short.class) {
          Array.setShort(array, i, ((Short)value).shortValue());
        } else if (listValueClass == long.class) {
          Array.setLong(array, i, ((Long)value).longValue());
        }
      }
      else {
        Array.set(array, i, value);
      }
    }
  }

  private void warnIfNotSerializable(ManagedBean beanDef, Object bean) {
    ManagedBeanScopeType scope = beanDef.getScope();
    // Only scopes that are serialized are checked. The location is formatted like "doc in
    // location" when a location is known, and as the document name alone otherwise.
    if (!scope.isSerializable()) {
      return;
    }
    if (!(bean instanceof Serializable)) {
        ParsingContext pc = beanDef.getParsingContext();
        String location = (pc == null) ? null : pc.getLocation();
        String docName = (pc == null) ? null : pc.getDocumentName();
        if(location != null && !location.trim().isEmpty()) {
            location = docName + " in " + location;
        } else {
            location = docName;
        }
      Object[] params =
        { beanDef.getName(), beanDef.getBeanClass(), location, beanDef.getScope().toString() };
      LOG.warning("NON_SERIALIZABLE_BEAN", params);
    }
  }

}
