package ncase.tree;

/**
 * Receives the results of a list query: interim updates while rows arrive and the final delivery.
 */
public interface QueryResultListener {
  /** New rows arrived in results, the list model src shown under node. */
  public void queryUpdate(Object src, Object node, Object results);
  /** The query of src under node has finished (its failure, if any, is in getFailure). */
  public void queryDone(Object src, Object node);
  public void queryDone(Object src, Object node, boolean isActiveFlag);
}
