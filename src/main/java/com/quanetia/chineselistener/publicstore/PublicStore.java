/*
 * Provides a content store whose structure data comes from a private app file for private stores,
 * or from a bundled asset otherwise. Every other stream, file and content hook returns null or
 * does nothing, so only structure reading does work here. getShared lazily creates one public-type
 * instance for the process.
 */
package com.quanetia.chineselistener.publicstore;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class PublicStore extends TCFileBackedStore {
  public static final String PATH_TO_PRIVATE_STRUCTURE = "private.structure.mp3";
  public static String PATH_TO_STRUCTURE = "audiotrainer.structure.mp3";

  private static PublicStore sharedDictionaryStore;

  public PublicStore(Context context, int type) {
    super(context, type);
  }

  protected PublicStore(Context context) {
    super(context, TCContentGroup.TYPE_PUBLIC);
  }

  /**
   * @return The shared instance, created on first use.
   */
  public static PublicStore getShared(Context context) {
    // The context of the first call is kept; contexts passed to later calls are ignored.
    if (PublicStore.sharedDictionaryStore == null)
      PublicStore.sharedDictionaryStore = new PublicStore(context);

    return PublicStore.sharedDictionaryStore;
  }

  @Override
  protected InputStream openStructureInputStream() throws IOException {
    // Private stores read the named file from the app's internal files directory; every other type
    // opens PATH_TO_STRUCTURE from the app assets, reading that field's value at each call.
    return (defaultGroupType == TCContentGroup.TYPE_PRIVATE) ? new FileInputStream(this.context
        .getFileStreamPath(PublicStore.PATH_TO_PRIVATE_STRUCTURE)) : context.getAssets().open(
        PublicStore.PATH_TO_STRUCTURE);
  }

  protected long getContentsLength() throws IOException {
    return 0;
  }

  protected InputStream openContentsInputStream() throws IOException {
    return null;
  }

  protected OutputStream openStructureOutputStream() throws IOException {
    return null;
  }

  protected OutputStream openContentsOutputStream() throws IOException {
    return null;
  }

  protected File getWritableContentsFileOrNull() {
    return null;
  }

  protected File getStructureFileOrNull() {
    return null;
  }

  protected void addContentsForIDs(int[] contentIDs, int limitToFirst, List<TCAbstractContent> output) {

  }

  @Override
  public TCAbstractContent getContentWithID(int wordID) {
    return null;
  }
}
