/*
 * Hooks the adapter uses to ask its host for lock state and report checks, range alerts, expansion
 * and range edits.
 */
package datastream.adapter;

public interface DataStreamCallback {

  boolean isReadOnly();
  void onCheckedCountChanged(int checked, int total);
  void onOutOfRange();
  void onExpandToggled();
  void onExpandedIndexChanged(int index);
  void onValueEdited();
}
