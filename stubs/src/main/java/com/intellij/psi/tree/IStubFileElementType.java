// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.tree;

import com.intellij.lang.Language;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.StubBuilder;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.PsiFileStub;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.psi.stubs.StubSerializer;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

import java.io.IOException;

/**
 * The root type of a file whose tree has stubs.
 */
public class IStubFileElementType<T extends PsiFileStub> extends IFileElementType implements StubSerializer<T> {
  public IStubFileElementType(Language language) {
    super(language);
  }

  public IStubFileElementType(@NonNls @NotNull String debugName, Language language) {
    super(debugName, language);
  }

  public StubBuilder getBuilder() {
    // Gives null here, unlike the IDE, which gives a default stub builder.
    return null;
  }

  public int getStubVersion() {
    return 0;
  }

  @Override
  @NotNull
  public String getExternalId() {
    return "psi.file";
  }

  public boolean shouldBuildStubFor(VirtualFile file) {
    return true;
  }

  @Override
  public void serialize(@NotNull T stub, @NotNull StubOutputStream dataStream) throws IOException {
  }

  @Override
  @NotNull
  public T deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    // This stub always throws, unlike the IDE, which gives a plain file stub with no PSI.
    throw new IOException("No stub data for " + this);
  }

  @Override
  public void indexStub(@NotNull T stub, @NotNull IndexSink sink) {
  }
}
