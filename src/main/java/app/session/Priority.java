/*
 * Wraps one int level in an object that cannot change.
 */
package app.session;

public final class Priority
{
  public final int level;

  public Priority(int level)
  {
    this.level = level;
  }
}
