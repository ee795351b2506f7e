package com.intellij.psi.css.impl.stubs;

import com.intellij.lang.ASTNode;
import com.intellij.psi.css.CssImport;
import com.intellij.psi.css.CssImportList;
import com.intellij.psi.css.descriptor.CssMediaType;
import com.intellij.psi.css.impl.CssImportImpl;
import com.intellij.psi.css.impl.stubs.base.CssStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;

import java.io.IOException;
import java.util.EnumSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The type of @import rules; the stub keeps the addresses and media so imports are followed without
 * parsing the file.
 */
public class CssImportStubElementType extends CssStubElementType<CssImportStub, CssImport> {
  public CssImportStubElementType() {
    super("CSS_IMPORT");
  }

  @Override
  public CssImport createPsi(@NotNull CssImportStub stub) {
    return new CssImportImpl(stub, this);
  }

  @NotNull
  @Override
  public CssImport createElement(@NotNull ASTNode node) {
    return new CssImportImpl(node);
  }

  @NotNull
  @Override
  public CssImportStub createStub(@NotNull CssImport psi, StubElement parentStub) {
    // Whether the import stands in the import list is read from its parent at stub-building time.
    return new CssImportStub(parentStub, this, psi.getUriStrings(), psi.getMediaTypes(), psi.getParent() instanceof CssImportList);
  }

  @Override
  public void serialize(@NotNull CssImportStub stub, @NotNull StubOutputStream dataStream) throws IOException {
    String[] paths = stub.getPaths();
    // Layout: path count, each path, media count, each media ordinal, then the flag. deserialize
    // reads the fields in exactly this order.
    dataStream.writeInt(paths.length);
    for (String path : paths) {
      dataStream.writeUTFFast(path);
    }
    Set<CssMediaType> mediaTypes = stub.getMediaTypes();
    dataStream.writeInt(mediaTypes.size());
    for (CssMediaType type : mediaTypes) {
      // Media types are stored by ordinal. Reordering or inserting CssMediaType constants changes
      // what stored stubs mean.
      dataStream.writeInt(type.ordinal());
    }
    dataStream.writeBoolean(stub.isFromImportList());
  }

  @NotNull
  @Override
  public CssImportStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    String[] paths = new String[dataStream.readInt()];
    for (int i = 0; i < paths.length; i++) {
      paths[i] = dataStream.readUTFFast();
    }
    // An EnumSet, since the stored values are enum ordinals.
    Set<CssMediaType> mediaTypes = EnumSet.noneOf(CssMediaType.class);
    for (int i = dataStream.readInt(); i > 0; i--) {
      // An ordinal past the end of values() throws ArrayIndexOutOfBoundsException.
      mediaTypes.add(CssMediaType.values()[dataStream.readInt()]);
    }
    // The flag is read last, matching its place in serialize.
    return new CssImportStub(parentStub, this, paths, mediaTypes, dataStream.readBoolean());
  }
}
