package oracle.adfinternal.controller.state;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import oracle.adf.controller.metadata.model.beans.ManagedBean;
import oracle.adf.controller.metadata.model.beans.ManagedBeanScopeType;
import oracle.adfinternal.controller.beans.AnnotationUtils;
import oracle.adfinternal.controller.beans.ManagedBeanFactory;
import oracle.adfinternal.controller.beans.PreDestroyCache;

/**
 * Map implementation that stores the contents of a specific managed bean scope type 
 */
public abstract class ScopeMap implements Map<String, Object>  {
    /*
     * Method that is used by subclasses to retrieve the scope map reference.
     */
    abstract Map<String, Object> getScopeMap();
    
    /**
     * Method to be implemented by subclasses to return whether this scope map should include higher scopes
     * when searching for ManagedBeans.
     * @return true if higher scopes should be included, false if only current scope should be included 
     */
    abstract boolean shouldIncludeHigherScopes();
    
    /**
     * Method to be implemented by subclasses to return the Managed Bean Scope Type.
     * @return the ManagedBeanScopeType value
     */
    abstract ManagedBeanScopeType getManagedBeanScopeType();

    /**
     * Returns the number of entries in this scope map
     */
    @Override
    public int size() {
        return getScopeMap().size();
    }

    /**
     * Returns true if the scope map contains no elements.
     */
    @Override
    public boolean isEmpty() {
        return getScopeMap().isEmpty();
    }

    /**
     * Returns true if the key is contained in the scope map.
     * @param key
     * @return true if key is contained in the scope map
     */
    @Override
    public boolean containsKey(Object key) {
        return getScopeMap().containsKey(key);
    }

    /**
     * Returns true if the value is contained in the scope map.
     * @param value
     * @return true if value is contained in the scope map.
     */
    @Override
    public boolean containsValue(Object value) {
        return getScopeMap().containsValue(value);
    }

    /**
     * Returns the value from the map if available, otherwise instantiates the bean.
     *   
     * @param key
     * @return the value from the map if available, otherwise the instantiated bean and null if no bean found
     */
    @Override
    public Object get(Object key) {
        Object found = getScopeMap().get(key);
        if(found==null) {         
            ManagedBeanFactory mbf = ManagedBeanFactory.getInstance();
            
            ManagedBean managedBean = mbf.getManagedBeanInCurrentPageFlow((String)key);
            
            ManagedBeanScopeType expectedScope = getManagedBeanScopeType();
            
            if(shouldIncludeHigherScopes() && (managedBean==null || !managedBean.getScope().equals(expectedScope))) {
                managedBean = mbf.getManagedBeanInAdfPageFlow((String)key);
            }

            if (managedBean != null) {
                // Only instantiate the bean if its scope matches the scope of this map.
                if (managedBean.getScope().equals(expectedScope)) {
                    found = mbf.instantiateBean(managedBean);
                    if(found!=null) {
                        getScopeMap().put((String)key, found);
                    }
                }
            }
        }
        return found;
    }

    /**
     * Removes a mapping from the scope map and runs the PreDestroy method on the 
     * object if one exists.
     *
     * @param key
     * @return the removed object if present in the scope map
     */
    @Override
    public Object remove(Object key) {
        Object bean = getScopeMap().get(key); 
        if(bean!=null) {
            AnnotationUtils.runPreDestroyIfSpecified(bean, (String)key, getManagedBeanScopeType());
        }
        return getScopeMap().remove(key);
    }

    /**
     * Removes all items from the map, running the pre destroy handler if necessary
     */
    @Override
    public void clear() {
        //Pre destroy handlers are only run if a pre destroy cache is present in the scope map
        Object cache = getScopeMap().get("oracle.adf.controller.managedBeanPreDestroy");
        if (cache!=null && cache instanceof PreDestroyCache) {
            synchronized(getScopeMap()) {
                //run the pre-destroy method for the objects being removed, if one exists
                Set<Map.Entry<String, Object>> contents = entrySet();
    
                for(Map.Entry<String, Object> entry:contents) {
                    AnnotationUtils.runPreDestroyIfSpecified(entry.getValue(), entry.getKey(), (PreDestroyCache)cache);                
                }
            }
        }
        getScopeMap().clear();
    }

    /**
     * Returns the set of keys in the scope map.
     * @return the set of keys in the scope map.
     */
    @Override
    public Set<String> keySet() {
        return getScopeMap().keySet();
    }

    /**
     * Returns the values in the scope map.
     * @return the values in the scope map.
     */
    @Override
    public Collection<Object> values() {
        return getScopeMap().values();
    }

    /**
     * Returns a set of all entries in the map.
     * @return a set of all entries in the map.
     */
    @Override
    public Set<Entry<String, Object>> entrySet() {
        return getScopeMap().entrySet();
    }


}
