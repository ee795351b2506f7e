/*
 * Registers a file-based index that stores, for each indexed file, a map of string keys to string
 * values taken from the file's shared JS index content. It uses JavaScriptIndex's file filter and
 * version, so a change to that version also changes this index's version, and it exempts
 * JavaScript and TypeScript files from the size limit.
 */
package com.intellij.lang.javascript.index;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.TypeScriptFileType;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;

import gnu.trove.THashSet;

import java.util.Collection;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class JSCustomSingleEntriesIndex
  extends FileBasedIndexExtension<String, String>
{
  @NotNull public static final ID<String, String> INDEX_ID =
    ID.create("js.custom.single.entry.index");

  private final DataIndexer<String, String, FileContent> myIndexer =
    new DataIndexer<String, String, FileContent>()
    {
      @Override
      @NotNull
      public Map<String, String> map(@NotNull final FileContent inputData) {
        // The map is whatever single-entry data JSIndexContent.indexFile collected for this file;
        // an empty map adds nothing to the index for it.
        return JSIndexContent.indexFile(inputData).myCustomSingleEntries;
      }
    };

  @Override
  @NotNull
  public ID<String, String> getName() {
    return INDEX_ID;
  }

  @Override
  @NotNull
  public DataIndexer<String, String, FileContent> getIndexer() {
    return myIndexer;
  }

  @Override
  @NotNull
  public KeyDescriptor<String> getKeyDescriptor() {
    // Keys and values share the same string descriptor, so both are written as enumerated strings.
    return EnumeratorStringDescriptor.INSTANCE;
  }

  @NotNull
  @Override
  public DataExternalizer<String> getValueExternalizer() {
    return EnumeratorStringDescriptor.INSTANCE;
  }

  @NotNull
  @Override
  public FileBasedIndex.InputFilter getInputFilter() {
    return JavaScriptIndex.ourIndexedFilesFilter;
  }

  @Override
  public boolean dependsOnFileContent() {
    return true;
  }

  private static final int BASE_VERSION = 1;

  @Override
  public int getVersion() {
    // Adding the shared JavaScriptIndex version means a version bump there forces this index to
    // rebuild as well; with a shared version of 5 this returns 6.
    return BASE_VERSION + JavaScriptIndex.getVersionStatic();
  }

  @NotNull
  @Override
  public Collection<FileType> getFileTypesWithSizeLimitNotApplicable() {
    // A set is used so that TypeScript is listed once even if the JavaScript file type list
    // already contains it.
    final THashSet<FileType> types = new THashSet<FileType>();
    types.addAll(DialectDetector.JAVASCRIPT_FILE_TYPES);
    types.add(TypeScriptFileType.INSTANCE);
    return types;
  }
}
