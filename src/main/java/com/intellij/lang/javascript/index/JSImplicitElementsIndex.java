/*
 * Declares a file-based index from string keys to collections of implicit-element proxies, each
 * pairing an element builder with a file offset. The indexer reads the map from
 * JSIndexContent.indexFile, which computes the content once per FileContent and caches it there.
 * The value externalizer writes a count followed by each proxy's offset and element structure.
 * JSElementProxy.deserialize reads them back in that order and rebuilds a builder from the
 * structure. Only files whose type appears in Holder.FILE_TYPES are indexed.
 */
package com.intellij.lang.javascript.index;

import com.intellij.lang.javascript.psi.impl.JSOffsetBasedImplicitElement;
import com.intellij.lang.javascript.psi.stubs.impl.JSImplicitElementImpl;
import com.intellij.lang.javascript.psi.stubs.impl.JSImplicitElementStructureImpl;
import com.intellij.lang.javascript.types.JSFileElementType;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.psi.PsiFile;
import com.intellij.util.indexing.DataIndexer;
import com.intellij.util.indexing.DefaultFileTypeSpecificInputFilter;
import com.intellij.util.indexing.FileBasedIndex;
import com.intellij.util.indexing.FileBasedIndexExtension;
import com.intellij.util.indexing.FileContent;
import com.intellij.util.indexing.ID;
import com.intellij.util.io.DataExternalizer;
import com.intellij.util.io.DataInputOutputUtil;
import com.intellij.util.io.EnumeratorStringDescriptor;
import com.intellij.util.io.KeyDescriptor;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class JSImplicitElementsIndex extends FileBasedIndexExtension<String, Collection<JSImplicitElementsIndex.JSElementProxy>> {
  public static final ID<String, Collection<JSElementProxy>> INDEX_ID = ID.create("js.implicit.elements.index");

  public static class Holder {
    /**
     * Computed once when Holder is first loaded, so providers registered after that point are not
     * reflected in the list.
     */
    public final static List<FileType> FILE_TYPES = JSImplicitElementsIndexFileTypeProvider.Provider.getFileTypes();

    public static boolean containFileType(final FileType fileType) {
      return FILE_TYPES.contains(fileType);
    }
  }

  private final DataIndexer<String, Collection<JSElementProxy>, FileContent> myIndexer =
    new DataIndexer<String, Collection<JSElementProxy>, FileContent>() {

      @Override
      @NotNull
      public Map<String, Collection<JSElementProxy>> map(@NotNull FileContent inputData) {
        // Returns the map built by the dialect's custom indexer, taken from content cached on the
        // FileContent.
        return JSIndexContent.indexFile(inputData).getImplicitElements();
      }
    };

  @Override
  @NotNull
  public ID<String,Collection<JSElementProxy>> getName() {
    return INDEX_ID;
  }

  @NotNull
  public DataIndexer<String, Collection<JSElementProxy>, FileContent> getIndexer() {
    return myIndexer;
  }

  @NotNull
  public KeyDescriptor<String> getKeyDescriptor() {
    return EnumeratorStringDescriptor.INSTANCE;
  }

  @NotNull
  public DataExternalizer<Collection<JSElementProxy>> getValueExternalizer() {
    return new DataExternalizer<Collection<JSElementProxy>>() {
      @Override
      public void save(@NotNull DataOutput out, Collection<JSElementProxy> value) throws IOException {
        // Null and empty collections both write a count of zero, and read turns zero back into
        // null, so an empty collection comes back as null.
        if (value == null) {
          DataInputOutputUtil.writeINT(out, 0);
        } else {
          DataInputOutputUtil.writeINT(out, value.size());
          for (final JSElementProxy aValue : value) {
            aValue.serialize(out);
          }
        }
      }

      @Override
      public Collection<JSElementProxy> read(@NotNull DataInput in) throws IOException {
        final int size = DataInputOutputUtil.readINT(in);
        if (size == 0) {
          return null;
        }
        // The list is presized to the stored count, and exactly that many proxies are read, in the
        // order save wrote them.
        final List<JSElementProxy> result = new ArrayList<>(size);
        for (int i = 0; i < size; ++i) {
          final JSElementProxy elementProxy = JSElementProxy.deserialize(in);
          result.add(elementProxy);
        }
        return result;
      }
    };
  }

  @NotNull
  public FileBasedIndex.InputFilter getInputFilter() {
    // The filter admits exactly the file types from Holder, including any contributed by
    // extensions at load time.
    return new DefaultFileTypeSpecificInputFilter(Holder.FILE_TYPES.toArray(FileType.EMPTY_ARRAY));
  }

  @Override
  public boolean dependsOnFileContent() {
    return true;
  }

  @Override
  public int getVersion() {
    // The version follows the JS file element type version plus a local offset, so a change to
    // either alters the stored version, and the platform then rebuilds this index.
    return JSFileElementType.getVersion() + 3;
  }

  public static class JSElementProxy {
    private final int myOffset;
    private final JSImplicitElementImpl.Builder myElement;

    public JSElementProxy(final JSImplicitElementImpl.Builder element, final int offset) {
      // Equality compares builders, and deserialize creates its builder from a structure;
      // requiring no provider keeps a proxy built during indexing equal to the one read back from
      // storage.
      assert element.getProvider() == null : "provider must be null to have equal deserialized elements";
      myElement = element;
      myOffset = offset;
    }

    @NotNull
    public JSOffsetBasedImplicitElement toOffsetBasedImplicitElement(@NotNull PsiFile file) {
      // Passes myElement.copy() rather than the stored builder to the new element.
      return new JSOffsetBasedImplicitElement(myElement.copy(), myOffset, file);
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      final JSElementProxy that = (JSElementProxy)o;

      if (myOffset != that.myOffset) return false;
      if (!myElement.equals(that.myElement)) return false;

      return true;
    }

    @Override
    public int hashCode() {
      // Combines offset and builder the same way equals compares them, so equal proxies hash
      // alike.
      int result = myOffset;
      result = 31 * result + myElement.hashCode();
      return result;
    }

    /**
     * Layout is offset first, then the element's structure; deserialize depends on this exact
     * order.
     */
    public void serialize(DataOutput output) throws IOException {
      DataInputOutputUtil.writeINT(output, myOffset);
      myElement.toImplicitElement().getStructure().serialize(output);
    }

    public static JSElementProxy deserialize(DataInput in) throws IOException {
      final int offset = DataInputOutputUtil.readINT(in);
      final JSImplicitElementStructureImpl structure = JSImplicitElementStructureImpl.deserialize(in);
      final JSImplicitElementImpl.Builder element = structure.toBuilder();
      return new JSElementProxy(element, offset);
    }
  }
}
