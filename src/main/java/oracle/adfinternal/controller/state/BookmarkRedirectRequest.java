package oracle.adfinternal.controller.state;

import oracle.adf.controller.metadata.ActivityId;
import oracle.adf.controller.metadata.model.Bookmark;

/**
 *  A bookmark redirect queued on the request, to be issued once the view port setup of the
 *  request is done.
 */
public class BookmarkRedirectRequest
{
  private final ActivityId mActivityId;
  private final Bookmark   mBookmark;

  /**
   *  Constructor
   *  @param activityId the bookmarkable view activity to redirect to
   *  @param bookmark the bookmark metadata of that view
   */
  public BookmarkRedirectRequest(
    ActivityId activityId,
    Bookmark   bookmark)
  {
    mActivityId = activityId;
    mBookmark = bookmark;
  }

  /**
   *  Returns the view activity to redirect to.
   *  @return activity id
   */
  public ActivityId getActivityId()
  {
    return mActivityId;
  }

  /**
   *  Returns the bookmark metadata of the view.
   *  @return bookmark
   */
  public Bookmark getBookmark()
  {
    return mBookmark;
  }
}
