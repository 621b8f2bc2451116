// Stand-in for Oracle ADF Share's servlet filter: binds an ADFContext for the request to the
// thread for the whole request, and restores the previous binding afterwards.
package oracle.adf.share.http;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import oracle.adf.share.ADFContext;

/**
 * Makes an {@link ADFContext} current while the request runs.
 */
public class ServletADFFilter
  implements Filter
{
  public void init(FilterConfig config)
  {
    mServletContext = config.getServletContext();
  }

  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
    throws IOException, ServletException
  {
    HttpServletRequest httpRequest = (HttpServletRequest)request;
    ADFContext previous =
      ADFContext.initADFContext(mServletContext, httpRequest.getSession(false), request, response);
    try
    {
      chain.doFilter(request, response);
    }
    finally
    {
      ADFContext.resetADFContext(previous);
    }
  }

  public void destroy()
  {
  }

  private Object mServletContext;
}
