/*
 * Sorts DataSourceView objects by the name of their data source, ascending by default or
 * descending when built with reverse set to true.
 */
package com.jaltetia.client.swing.util;

import com.jaltetia.client.swing.datasource.DataSourceView;

import java.util.Comparator;

public class DataSourceNameAlpheticalOrder implements Comparator {

  private boolean mReverse = false;

  public DataSourceNameAlpheticalOrder() {
    this(false);
  }

  public DataSourceNameAlpheticalOrder(boolean reverse) {
    mReverse = reverse;
  }

  /**
   * Casts both arguments, so an element of any other type throws ClassCastException.
   */
  public int compare( Object o1, Object o2 ) {
    return compare((DataSourceView) o1, (DataSourceView) o2);
	}

	public int compare( DataSourceView dsv1, DataSourceView dsv2 ) {

    if (!mReverse) {
      return dsv1.getDataSource().name.compareTo(dsv2.getDataSource().name);
    }

    else {
      return dsv2.getDataSource().name.compareTo(dsv1.getDataSource().name);
    }
	}
}
