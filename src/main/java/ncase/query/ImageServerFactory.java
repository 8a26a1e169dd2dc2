package ncase.query;

import ncase.tree.DefaultThumbnailServer;
import ncase.tree.ThumbnailServer;
import ncase.util.NCaseUI;

/**
 * The thumbnail server shared by all lists, set up on first use from ThumbnailServer.iconDirectory.
 */
public class ImageServerFactory {
	private static ThumbnailServer thumbnails;

	public static synchronized ThumbnailServer getDefaultThumbnailServer() {
		if (thumbnails == null) {
			thumbnails = new DefaultThumbnailServer();
			thumbnails.init(NCaseUI.getString("ThumbnailServer.iconDirectory", "icons"));
		}
		return thumbnails;
	}
}
