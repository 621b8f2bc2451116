package oracle.adfinternal.controller.application;

import java.util.ResourceBundle;

import javax.faces.context.ExternalContext;

import oracle.adf.share.ADFContext;
import oracle.adf.share.logging.ADFLogger;
import oracle.adfinternal.controller.state.AdfcContext;
import oracle.adfinternal.controller.util.JsfInterface;
import oracle.adfinternal.controller.util.LogUtils;

import org.apache.myfaces.trinidad.config.Configurator;

/**
 * Sets up and releases the ADFc request context at the beginning and
 * end of a request.
 */
public class AdfcConfigurator extends Configurator{
  private static final ADFLogger LOG = LogUtils.createADFLogger(AdfcConfigurator.class);

  /**
   * This is called at the beginning of the request lifecycle.
   * @param extContext the external context of the request
   */
  public void beginRequest(ExternalContext extContext)
  {
      if(LOG.isFinest())
        LOG.finest("ADFc: AdfcConfigurator.beginRequest() started");
      boolean isAdfContextPresent = ADFContext.hasCurrent();
      ADFContext oldContext = null;
      try
      {
          if(!isAdfContextPresent)
          {
              oldContext = 
                      ADFContext.initADFContext(extContext.getContext(), 
                                          extContext.getSession(false), 
                                          extContext.getRequest(),
                                          extContext.getResponse());
          }
          
          AdfcContext.initialize(extContext);
          
          // log the request path info
          if(LOG.isFine())
          {
            String pathInfo = extContext.getRequestPathInfo();
            LOG.fine("ADFc: request path info = " +  "'" + pathInfo + "'");
          }
         
          
      }
      finally{
          if(!isAdfContextPresent)
            ADFContext.resetADFContext(oldContext);
      }
      if(LOG.isFinest())
        LOG.finest("ADFc: AdfcConfigurator.beginRequest() completed");


}

  /**
   * This is called at the end of the request lifecycle.
   * @param extContext the external context of the request
   */
  public void endRequest(ExternalContext extContext)
  {
      try
      {
          if(LOG.isFinest())
              LOG.finest("ADFc: AdfcConfigurator.endRequest() started");
          
          boolean isAdfContextPresent = ADFContext.hasCurrent();
          ADFContext oldContext = null;
          try
          {
              if(!isAdfContextPresent)
              {
                  oldContext = 
                          ADFContext.initADFContext(extContext.getContext(), 
                                              extContext.getSession(false), 
                                              extContext.getRequest(),
                                              extContext.getResponse());
              }
              // make sure that the ExternalContext standin is cleared
              try
              {
                  // release the context
                  AdfcContext.getCurrentInstance(extContext).release(extContext);
              }
              finally
              {
                  // clear the ExternalContext impl stand in
                  JsfInterface jsf = JsfInterface.getInstance();
                  jsf.clearExternalContextFromThread();
              }
          }
          finally{
              if(!isAdfContextPresent)
                ADFContext.resetADFContext(oldContext);
          }

          if(LOG.isFinest())
              LOG.finest("ADFc: AdfcConfigurator.endRequest() completed");
      }
      finally
      {
        // always remove the timed event stack of this request
        LogUtils.clearTimedEventStack();
      }
      
  }


  public void destroy() {
      // clear our resource bundles
      ClassLoader loader = Thread.currentThread().getContextClassLoader();
      ResourceBundle.clearCache(loader);
  }
}
