/*
 * Holds two fixed limits, a maximum line length and a maximum header count, built through the
 * nested Builder. Builder fields start at -1, so any limit left unset stays -1 in the built
 * config, and DEFAULT is exactly that unset case. A Builder stays mutable, and each build call
 * takes a snapshot of its current values.
 */
package app.http.config;

public final class HttpConfig implements Cloneable
{
  public static final HttpConfig DEFAULT = new Builder().build();
  private final int maxHeaderCount;
  private final int maxLineLength;

  /**
   * Takes maxLineLength first and maxHeaderCount second, and build passes them in that order.
   */
  HttpConfig(int paramInt1, int paramInt2)
  {
    this.maxLineLength = paramInt1;
    this.maxHeaderCount = paramInt2;
  }

  @Override
  protected final Object clone()
    throws CloneNotSupportedException
  {
    return (HttpConfig)super.clone();
  }

  public static Builder newBuilder()
  {
    return new Builder();
  }

  public final int getMaxHeaderCount()
  {
    return this.maxHeaderCount;
  }

  public final int getMaxLineLength()
  {
    return this.maxLineLength;
  }

  /**
   * DEFAULT renders as [maxLineLength=-1, maxHeaderCount=-1].
   */
  @Override
  public final String toString()
  {
    StringBuilder builder = new StringBuilder();
    builder.append("[");
    builder.append("maxLineLength=").append(this.maxLineLength);
    builder.append(", maxHeaderCount=").append(this.maxHeaderCount);
    builder.append("]");
    return builder.toString();
  }

  public static final class Builder
  {
    private int maxHeaderCount = -1;
    private int maxLineLength = -1;

    Builder() {}

    public final HttpConfig build()
    {
      return new HttpConfig(this.maxLineLength, this.maxHeaderCount);
    }

    public final void setMaxHeaderCount(int maxHeaderCount)
    {
      this.maxHeaderCount = maxHeaderCount;
    }

    public final void setMaxLineLength(int maxLineLength)
    {
      this.maxLineLength = maxLineLength;
    }
  }
}
