package ncase.query;

/**
 * List of a MAPS disc source; its filtered entries expand at once in the tree.
 */
public class MapsDiscList extends DefaultListModel {
}
