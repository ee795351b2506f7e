/*
 * Stub for JavaScript function expressions that records, beyond the base function data, whether
 * the function is an arrow function and whether it is a shorthand arrow. When built from PSI, the
 * constructor computes both flags. When read from a stub stream, the base constructor restores
 * them using the layout that getFlagsStructure returns. Indexing adds one step: a function passed
 * to an AMD define call is registered with the AMD module index under the nearest literal argument
 * before it.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.frameworks.amd.JSAmdModulesIndex;
import com.intellij.lang.javascript.index.flags.BooleanStructureElement;
import com.intellij.lang.javascript.index.flags.FlagsStructure;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.impl.JSFunctionExpressionImpl;
import com.intellij.lang.javascript.psi.stubs.JSCallExpressionStub;
import com.intellij.lang.javascript.psi.stubs.JSFunctionExpressionStub;
import com.intellij.lang.javascript.psi.stubs.JSLiteralExpressionStub;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class JSFunctionExpressionStubImpl<PsiT extends JSFunctionExpression> extends JSFunctionStubBaseImpl<PsiT> implements JSFunctionExpressionStub<PsiT> {
  private static final BooleanStructureElement IS_SHORTHAND_ARROW_FUNCTION_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement IS_ARROW_FUNCTION_FLAG = new BooleanStructureElement();
  /**
   * Extends the base flag layout with two extra bits, so the base flags keep their places and
   * these two follow them.
   */
  protected static final FlagsStructure FLAGS_STRUCTURE = new FlagsStructure(JSFunctionStubBaseImpl.FLAGS_STRUCTURE,
                                                                             IS_SHORTHAND_ARROW_FUNCTION_FLAG,
                                                                             IS_ARROW_FUNCTION_FLAG);

  /**
   * Deserialization entry point that fixes the element type to FUNCTION_EXPRESSION; subclasses
   * pass their own type through the protected constructor.
   */
  public JSFunctionExpressionStubImpl(final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    this(dataStream, parentStub, JSStubElementTypes.FUNCTION_EXPRESSION);
  }

  public JSFunctionExpressionStubImpl(final PsiT psi, StubElement parent, @NotNull JSStubElementType<?, PsiT> type) {
    super(psi, parent, type);
    boolean arrow = psi.isArrowFunction();
    // The shorthand bit is set only when the function is an arrow, so a non-arrow stub never
    // reports shorthand even if the PSI does.
    writeFlag(IS_SHORTHAND_ARROW_FUNCTION_FLAG, arrow && psi.isShorthandArrowFunction());
    writeFlag(IS_ARROW_FUNCTION_FLAG, arrow);
  }

  protected JSFunctionExpressionStubImpl(StubInputStream dataStream,
                                         StubElement parentStub,
                                         @NotNull JSStubElementType<?, ?> elementType) throws IOException {
    super(dataStream, parentStub, elementType);
  }

  @NotNull
  @Override
  protected FlagsStructure getFlagsStructure() {
    // readFlag and writeFlag use this layout, so it must match the layout used when the stub was
    // written, or the flags are misread.
    return FLAGS_STRUCTURE;
  }

  @Override
  public PsiT createPsi() {
    // Always builds PSI with FUNCTION_EXPRESSION, whatever element type the stub was constructed
    // with.
    return (PsiT)new JSFunctionExpressionImpl(this, JSStubElementTypes.FUNCTION_EXPRESSION);
  }

  @Override
  public void index(final IndexSink sink) {
    super.index(sink);
    StubElement parent = getParentStub();
    // Applies only when the direct parent stub is a call that reports itself as a define call;
    // other parents get the base indexing alone.
    if (parent instanceof JSCallExpressionStub && ((JSCallExpressionStub)parent).isDefineCall()) {
      // the nearest preceding literal argument of define(...) holds the module name
      StubElement<?> marker = StubTreeUtil.getPrevSibling(this);
      // Skips non-literal siblings such as a dependency array, stopping at the first literal or at
      // null when no literal precedes this function.
      while (marker != null && !(marker instanceof JSLiteralExpressionStub)) {
        marker = StubTreeUtil.getPrevSibling(marker);
      }
      JSAmdModulesIndex.indexAmdModule(sink, (JSLiteralExpressionStub)marker);
    }
  }

  @Override
  public boolean isShorthandArrowFunction() {
    return readFlag(IS_SHORTHAND_ARROW_FUNCTION_FLAG);
  }

  @Override
  public boolean isArrowFunction() {
    return readFlag(IS_ARROW_FUNCTION_FLAG);
  }
}
