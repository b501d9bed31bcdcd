package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/**
 * Images by URL or resource name (map icons, photos), kept once loaded. Separate from the tile
 * cache ImageCache2.
 */
final class ImageCache {
	static Hashtable images = new Hashtable();
	private static Hashtable requested = new Hashtable();

	/**
	 * In the background the load runs on its own thread, once per name, and null is returned until
	 * it is done.
	 */
	static Image fetchImage(String name, Object listener, boolean background) {
		Image image = (Image)images.get(name);
		if (image == null && !background) {
			image = get(name);
		} else if (image == null && requested.put(name, name) == null) {
			new Thread(new ImageLoadTask(name)).start();
		}
		return image;
	}

	/**
	 * Never null: an image that cannot be had is a blank pixel.
	 */
	static Image get(String name) {
		if (images.get(name) == null) {
			Image image = load(name);
			images.put(name, image == null ? Image.createImage(1, 1) : image);
		}
		return (Image)images.get(name);
	}

	static Image load(String name) {
		if (!name.startsWith("http://")) {
			return loadResource(name);
		}
		try {
			HttpConnection c = HttpFactory.open(name);
			Image image = c.getResponseCode() == HttpConnection.HTTP_OK ? DeviceUtil.loadImage(c.openInputStream()) : null;
			c.close();
			return image;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	static Image loadResource(String name) {
		try {
			return Image.createImage(name);
		} catch (IOException e) {
			return null;
		}
	}
}
