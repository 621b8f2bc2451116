package oracle.adfinternal.controller.engine;

import java.util.Collections;
import java.util.Map;

import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.model.ParsingContext;
import oracle.adf.controller.metadata.model.UrlParameter;
import oracle.adf.controller.metadata.model.UrlView;
import oracle.adfinternal.controller.util.OutcomeUtils;

import org.w3c.dom.Node;

/**
 * The URL view activity the ControlFlowEngine makes up for a redirect
 * outcome: a url-view activity, defined in no document, that redirects to
 * the URL the outcome names. It is its own metadata object, so the
 * UrlViewActivityLogic executes it like any URL view.
 */
final class OutcomeRedirectUrlView
  implements UrlView
{
  /**
   * @param url the URL to redirect to
   */
  OutcomeRedirectUrlView(String url)
  {
    mUrl = url;
  }

  @Override
  public ActivityId getId()
  {
    return OutcomeUtils.REDIRECT_REQUEST_ID;
  }

  @Override
  public String getType()
  {
    return "url-view";
  }

  @Override
  public Object getMetadataObject()
  {
    return this;
  }

  @Override
  public String getUrl()
  {
    return mUrl;
  }

  /**
   * @return no parameters: the URL is complete
   */
  @Override
  public Map<String, UrlParameter> getUrlParameters()
  {
    return Collections.emptyMap();
  }

  @Override
  public String getIdAttribute()
  {
    return OutcomeUtils.REDIRECT_REQUEST_ID.getLocalActivityId();
  }

  @Override
  public ParsingContext getParsingContext()
  {
    return PARSING_CONTEXT;
  }

  @Override
  public Node getNode()
  {
    return null;
  }

  @Override
  public String getDescription()
  {
    return null;
  }

  @Override
  public String getDisplayName()
  {
    return null;
  }

  @Override
  public String getLargeIcon()
  {
    return null;
  }

  @Override
  public String getSmallIcon()
  {
    return null;
  }

  @Override
  public String toString()
  {
    return "url-view redirect to " + mUrl;
  }

  private final String mUrl;

  // Defined in no document
  private static final ParsingContext PARSING_CONTEXT =
    new ParsingContext(null, null, false);
}
