/*
 * Looks up one word entry by its numeric id.
 */
package com.quanetia.chineselistener.publicstore;

/**
 * A store of word entries and the groups that hold them.
 */
public interface TCStore {
  TCAbstractContent getContentWithID(int wordID);
}
