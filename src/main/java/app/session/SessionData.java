/*
 * An unchanging SessionSnapshot holding a timestamp, application info, a priority and details. The
 * two interface getters return details and priority, and all four values are also public final
 * fields.
 */
package app.session;

public final class SessionData implements SessionSnapshot
{
  public final SessionDetails details;
  public final ApplicationInfo applicationInfo;
  public final long timestamp;
  public final Priority priority;

  public SessionData(long timestamp, ApplicationInfo applicationInfo, Priority priority, SessionDetails details)
  {
    this.timestamp = timestamp;
    this.applicationInfo = applicationInfo;
    this.priority = priority;
    this.details = details;
  }


  @Override
  public final SessionDetails getDetails()
  {
    return this.details;
  }


  @Override
  public final Priority getPriority()
  {
    return this.priority;
  }
}
