package ncase.tree;

/**
 * Marks a source of full images that a list model can be given (QueryListModel.setImageServer).
 */
public interface ImageServer {
}
