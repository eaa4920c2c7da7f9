/*
 * Wraps a list in a one-entry map keyed by the group; the list itself is stored, so later changes
 * to it show in the map.
 */
package com.quanetia.chineselistener.publicstore;

import java.util.HashMap;
import java.util.List;

public class AssignmentHelper {
  /**
   * @return An assignment of all <code>contents</code> to the one <code>group</code>.
   */
  public static HashMap<TCContentGroup, List<TCAbstractContent>> manyToOne(List<TCAbstractContent> contents,
      TCContentGroup group) {
    HashMap<TCContentGroup, List<TCAbstractContent>> assignment = new HashMap<TCContentGroup, List<TCAbstractContent>>();
    assignment.put(group, contents);
    return assignment;
  }
}
