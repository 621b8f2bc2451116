// Stand-in for Oracle ADF Share's SecurityContext: the user of the current request, taken from the servlet
// request (its user principal or remote user). The user's roles are the security roles the web application
// declares in /WEB-INF/web.xml (<security-role><role-name>) that the container grants the user (isUserInRole);
// roles declared only through annotations or web fragments are not seen.
package oracle.adf.share.security;

import java.io.InputStream;
import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The security context of the current user.
 */
public class SecurityContext
{
  /**
   * @param request the request of the current user, or null outside a request
   */
  public SecurityContext(HttpServletRequest request)
  {
    mRequest = request;
  }

  /**
   * @return the name of the authenticated user, or null if the request has none (or there is no request)
   */
  public String getUserName()
  {
    if (mRequest == null)
      return null;
    Principal principal = mRequest.getUserPrincipal();
    return (principal != null)? principal.getName(): mRequest.getRemoteUser();
  }

  /**
   * @return the roles the web application declares that the user is in; empty if there is no request
   */
  public String[] getUserRoles()
  {
    List<String> roles = new ArrayList<String>();
    if (mRequest != null)
    {
      try (InputStream webXml = mRequest.getServletContext().getResourceAsStream(WEB_XML))
      {
        if (webXml != null)
        {
          NodeList roleNames = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(webXml)
                                 .getElementsByTagName("role-name");
          for (int i = 0; i < roleNames.getLength(); i++)
          {
            Element roleName = (Element)roleNames.item(i);
            String role = roleName.getTextContent().trim();
            if ("security-role".equals(roleName.getParentNode().getNodeName()) && mRequest.isUserInRole(role))
              roles.add(role);
          }
        }
      }
      catch (Exception e)
      {
        throw new IllegalStateException("Cannot read the security roles of " + WEB_XML, e);
      }
    }
    return roles.toArray(new String[roles.size()]);
  }

  private static final String WEB_XML = "/WEB-INF/web.xml";

  private final HttpServletRequest mRequest;
}
