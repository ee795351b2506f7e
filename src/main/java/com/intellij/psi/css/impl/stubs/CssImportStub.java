package com.intellij.psi.css.impl.stubs;

import com.intellij.psi.css.descriptor.CssMediaType;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The stub of an @import: the imported addresses, the media it applies to, and whether it stands in
 * the import list at the top of the stylesheet.
 */
public class CssImportStub extends CssStub {
  /**
   * getPaths returns this very array; callers must not modify it.
   */
  @NotNull private final String[] myPaths;
  /**
   * Serialized in its own iteration order.
   */
  @NotNull private final Set<CssMediaType> myMediaTypes;
  private final boolean myFromImportList;

  public CssImportStub(@Nullable StubElement parent, @NotNull IStubElementType elementType,
                       @NotNull String[] paths, @NotNull Set<CssMediaType> mediaTypes, boolean fromImportList) {
    super(parent, elementType);
    myPaths = paths;
    myMediaTypes = mediaTypes;
    myFromImportList = fromImportList;
  }

  @NotNull
  public String[] getPaths() {
    return myPaths;
  }

  @NotNull
  public Set<CssMediaType> getMediaTypes() {
    return myMediaTypes;
  }

  public boolean isFromImportList() {
    return myFromImportList;
  }
}
