package oracle.adfinternal.controller.metadata.model.xml;

import oracle.adf.controller.metadata.model.PageFlow;

/** Provides means for a page flow node instance to pass a reference
 *  to its containing page flow instance to its children. This interface
 *  is the "back" pointer. */
interface ContainedInPageFlow {

    /** Get the mutable page flow that is the direct ancestor
     *  of this instance. */
    PageFlow getMutablePageFlow();
    
    /**
     * Counterpart of getMutablePageFlow. It sets the back pointer from a child to its containing
     * page flow.
     */
    void setMutablePageFlow(PageFlow mutablePageFlow);
}
