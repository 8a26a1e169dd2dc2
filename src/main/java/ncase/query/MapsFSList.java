package ncase.query;

/**
 * List of a MAPS file system source; its filtered entries expand at once in the tree.
 */
public class MapsFSList extends DefaultListModel {
}
