/*
 * Describes the stub element type for a single reference list member, registered under the fixed
 * debug name EXTEND_LIST_MEMBER. Its PSI is JSReferenceListMemberImpl and its stub is
 * JSReferenceListMemberStubImpl, made from PSI or read from a stream.
 */
package com.intellij.lang.javascript.types;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.ecma6.impl.JSReferenceListMemberImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceListMember;
import com.intellij.lang.javascript.psi.stubs.JSReferenceListMemberStub;
import com.intellij.lang.javascript.psi.stubs.impl.JSReferenceListMemberStubImpl;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSReferenceListMemberElementType extends JSStubElementType<JSReferenceListMemberStub, JSReferenceListMember> {
  public JSReferenceListMemberElementType() {
    super("EXTEND_LIST_MEMBER");
  }

  @Override
  @NotNull
  public JSReferenceListMemberStub createStub(@NotNull final JSReferenceListMember psi,
                                      final StubElement parentStub)   {
    // Unlike the other element types here, the stub is made from the PSI and the parent stub only,
    // without this element type being passed in. deserialize below does the same.
    return new JSReferenceListMemberStubImpl(psi, parentStub);
  }

  @Override
  @NotNull
  public JSReferenceListMemberStub deserialize(@NotNull final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    return new JSReferenceListMemberStubImpl(dataStream, parentStub);
  }

  @Override
  @Nullable
  public PsiElement construct(final ASTNode node)   {
    // Returns a new PSI object for every node, even though the method is marked @Nullable.
    return new JSReferenceListMemberImpl(node);
  }
}
