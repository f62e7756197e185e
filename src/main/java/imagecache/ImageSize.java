/*
 * A mutable width and height pair; both fields start at zero.
 */
package imagecache;

/** An image's size as shown, in pixels. */
public final class ImageSize {
    public int width;
    public int height;
}
