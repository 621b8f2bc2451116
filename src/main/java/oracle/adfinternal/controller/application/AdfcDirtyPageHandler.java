package oracle.adfinternal.controller.application;

import java.beans.Beans;
import java.util.Map;

import javax.faces.context.FacesContext;

import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.view.rich.context.DirtyPageHandler;
import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.state.ControllerState;
import oracle.adfinternal.controller.state.NavigationConfirmationToken;
import oracle.adfinternal.controller.state.RootViewPortContextImpl;
import oracle.adfinternal.controller.state.ViewPortContextImpl;
import oracle.adfinternal.controller.util.JsfInterface;
import oracle.adfinternal.controller.util.model.AdfmInterface;

/**
 * Tells ADF Faces whether uncommitted data warnings are enabled and
 * whether the data is dirty, and resumes or drops a pending navigation
 * once the user has confirmed or canceled it.
 *
 */
public class AdfcDirtyPageHandler extends DirtyPageHandler {

    @Override
    public UncommittedDataWarning getUncommittedDataWarning() {
        UncommittedDataWarning rval = UncommittedDataWarning.OFF;
        if(!Beans.isDesignTime())
        {
            // See if we are in a task flow that requires a warnings
            AdfcContext adfcContext = AdfcContext.getCurrentInstance();
            RootViewPortContextImpl rootViewPort = 
                adfcContext.getCurrentRootViewPort();
            if (rootViewPort != null) {
                boolean criticalTaskFlows = rootViewPort.areCriticalTaskFlowsPresent();
                if (criticalTaskFlows) {
                    rval = UncommittedDataWarning.ON;
                }
            }
        }
        return rval;
    }

    @Override
    public boolean isDataDirty() {
        // Ignore the request to check for dirty data if we are in design time
        if(Beans.isDesignTime())
            return false;

        boolean dirty = AdfmInterface.getInstance().isDirtyDataInBindingHierarchy();

        if(!dirty)
            return dirty;
                
        // In a dialog view port we only want to consider isolated frames
        AdfcContext adfcContext = AdfcContext.getCurrentInstance();
        ViewPortContextImpl viewPort = adfcContext.getCurrentViewPort();
        if (viewPort.isDialogViewPort()) {
            // only dirty if there are isolated data control frames
            if (viewPort.hasIsolatedDCFrames()) {
                return true; 
            }
            return false;
        }
        return dirty;
    }

    /**
     Stores the DirtyPageContext of the pending navigation in the request
     scope.
     * @param dirtyContext the context of the pending navigation
     */
    @Override
    public void trackNavigation(DirtyPageContext dirtyContext) {
        if (dirtyContext != null) {
            JsfInterface jsf = JsfInterface.getInstance();
            Map<String, Object> requestMap = jsf.getRequestMap();
            requestMap.put("oracle.adf.controller.dirtyContext", dirtyContext);
        }
    }

    @Override
    /**
     * In navigationConfirmed, we look to see if there is a prior confirmation
     * in progress. If so, we make a call back to the NavigationHandler
     * in order to trigger the navigation based on the original source of the
     * navigation.
     */
    public void navigationConfirmed(String confirmationToken) {
        if (confirmationToken == null) {
            return;
        }
        // If a navigation confirmation token is pending, use it as the
        // basis for a new navigation.
        AdfcContext adfcContext = AdfcContext.getCurrentInstance();
        NavigationConfirmationToken nct = 
            NavigationConfirmationToken.getNavigationConfirmationToken(adfcContext);
        if (nct != null) {
            // Assume the runtime state that must occur when this action 
            // occurred (we need to set the viewPortContext, and in the case
            // of a regionNavigation, the view id so we can reassemble the
            // "from" source). If there is no submittedActivityId, then keep
            // the current viewId when we begin the resumed action we're simulating
            ControllerState cs = adfcContext.getControllerState();

            String currentViewPortId = 
                adfcContext.getCurrentViewPort().getViewPortId();
            try {
                cs.setCurrentViewPort(adfcContext, nct.getViewPortId());
                ActivityId submittedActivityId = 
                    nct.getSubmittedActivityId();
                if (submittedActivityId != null) {
                    cs.setSubmittedViewId(adfcContext, 
                                          nct.getSubmittedActivityId().getViewId());
                }
                NavigationHandlerImpl.handleAdfcNavigation(adfcContext, 
                                                           nct.getFromAction(), 
                                                           nct.getOutcome());
            } finally {
                // Now restore the current view port
                cs.setCurrentViewPort(adfcContext, currentViewPortId);
            }

            // Always clear this so we don't get a redundant navigation later
            NavigationConfirmationToken.putNavigationConfirmationToken(adfcContext, 
                                                                       null);
            // Go ahead and render the response
            FacesContext.getCurrentInstance().renderResponse();
        }
    }

    @Override
    public void navigationCanceled(String confirmationToken) {
        // Clear the pending navigation confirmation token
        AdfcContext adfcContext = AdfcContext.getCurrentInstance();
        NavigationConfirmationToken.putNavigationConfirmationToken(adfcContext, null);
    }
}
