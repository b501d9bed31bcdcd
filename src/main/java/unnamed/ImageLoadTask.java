/*
 * Runnable that loads one named image through ImageCache and, when the load returns non-null,
 * stores it in ImageCache.images under that name.
 */
package unnamed;

import javax.microedition.lcdui.Image;

final class ImageLoadTask implements Runnable
{
    private final String name;

    ImageLoadTask(final String name)
    {
        this.name = name;
    }

    public final void run()
    {
        final Image image = ImageCache.load(this.name);
        if (image != null)
        {
            ImageCache.images.put(this.name, image);
        }
    }
}
