package ncase.util;

/** Marks a receiver of thumbnails from a query list (QueryListModel.getThumbnail). */
public interface ThumbnailListener
{
}
