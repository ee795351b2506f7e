/*
 * Stub for a JSDoc comment that keeps boolean tag facts, the JS context and browser family as enum
 * flags, and four extra values: generic parameter names, a namespace for those parameters, a
 * module name and an alias. The PSI constructor computes every value and sets the flags. serialize
 * writes the base data, then the generic parameters if flagged, the namespace always, and the
 * module name and alias each if flagged; the stream constructor reads them back in that same
 * order. index records the namespace in JSGenericsIndex when there are generic parameters, and the
 * module name in JSDocModulesIndex.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.index.flags.BooleanStructureElement;
import com.intellij.lang.javascript.index.flags.EnumStructureElement;
import com.intellij.lang.javascript.index.flags.FlagsStructure;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.jsdoc.impl.JSDocCommentImpl;
import com.intellij.lang.javascript.psi.stubs.JSDocCommentStub;
import com.intellij.lang.javascript.psi.stubs.JSDocModulesIndex;
import com.intellij.lang.javascript.psi.stubs.JSGenericsIndex;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.SmartList;
import com.intellij.util.io.DataInputOutputUtil;
import com.intellij.util.io.StringRef;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSDocCommentStubImpl extends JSPossiblyStoredStubImpl<JSDocComment> implements JSDocCommentStub {
  private final static BooleanStructureElement HAS_GENERIC_PARAMETERS_FLAG = new BooleanStructureElement();
  private final static BooleanStructureElement IS_INTERFACE_FLAG = new BooleanStructureElement();
  private final static BooleanStructureElement HAS_CONSTRUCTS_TAG_FLAG = new BooleanStructureElement();
  private final static BooleanStructureElement HAS_NAMESPACE_TAG_FLAG = new BooleanStructureElement();

  private final static EnumStructureElement<JSContext> JS_CONTEXT_FLAG = new EnumStructureElement<>(JSContext.class);

  private final static EnumStructureElement<JSDocComment.BrowserFamily> BROWSER_FAMILY_FLAG = new EnumStructureElement<>(JSDocComment.BrowserFamily.class);

  private final static BooleanStructureElement IS_CLASS_EXPLICITLY_FLAG = new BooleanStructureElement();
  private final static BooleanStructureElement HAS_ABSTRACT_TAG_FLAG = new BooleanStructureElement();
  private final static BooleanStructureElement HAS_CONST_TAG_FLAG = new BooleanStructureElement();

  private final static BooleanStructureElement HAS_MODULE_TAG_FLAG = new BooleanStructureElement();
  private final static BooleanStructureElement HAS_ALIAS_TAG_FLAG = new BooleanStructureElement();


  /**
   * Starts with the parent's flags; the two enum elements sit among the booleans, and all of them
   * are read back through getFlagsStructure.
   */
  @SuppressWarnings("ConstantConditions")
  private final static FlagsStructure FLAGS_STRUCTURE = new FlagsStructure(
    JSPossiblyStoredStubImpl.FLAGS_STRUCTURE,
    HAS_GENERIC_PARAMETERS_FLAG,
    IS_INTERFACE_FLAG,
    HAS_CONSTRUCTS_TAG_FLAG,
    HAS_NAMESPACE_TAG_FLAG,
    JS_CONTEXT_FLAG,
    BROWSER_FAMILY_FLAG,
    IS_CLASS_EXPLICITLY_FLAG,
    HAS_ABSTRACT_TAG_FLAG,
    HAS_CONST_TAG_FLAG,
    HAS_MODULE_TAG_FLAG,
    HAS_ALIAS_TAG_FLAG
  );

  /**
   * Never null: an empty list when there are no generic parameters, so the isEmpty checks in the
   * constructor and in index need no null guard.
   */
  private final @NotNull
  List<String> myGenericParameters;
  /**
   * Holds the class name the comment applies to, or else the name from the first typedef; index
   * uses it as the JSGenericsIndex key.
   */
  private final @Nullable
  StringRef myNamespaceForGenericParameters;
  private final @Nullable
  StringRef myModuleName;
  private final @Nullable
  StringRef myAlias;

  public JSDocCommentStubImpl(JSDocComment psi, StubElement parent) {
    super(psi, parent, JSStubElementTypes.DOC_COMMENT);

    myGenericParameters = psi.getGenericParameters();

    // Example: a comment with no class name but typedefs (A, x) and (B, y) gets namespace A, the
    // first element of the first pair.
    String namespace = psi.findNameOfClassAppliedTo();
    if (namespace == null) {
      List<Pair<String, String>> typedefs = psi.getTypedefs();
      if (!typedefs.isEmpty()) namespace = typedefs.get(0).first;
    }
    // May hold no name when neither source gives one; serialize still writes it with no flag
    // guard, and the stream constructor reads it with no flag check.
    myNamespaceForGenericParameters =
      StringRef.fromString(namespace);

    writeFlag(IS_INTERFACE_FLAG, psi.hasInterfaceTag());
    writeFlag(HAS_CONSTRUCTS_TAG_FLAG, psi.hasConstructsTag());
    writeFlag(JS_CONTEXT_FLAG, psi.getJSContext());
    writeFlag(BROWSER_FAMILY_FLAG,psi.getBrowserFamily());
    writeFlag(HAS_NAMESPACE_TAG_FLAG,psi.hasNamespaceTag());
    // Derived from the list rather than from the PSI, so the flag is true exactly when serialize
    // will write a count followed by names.
    writeFlag(HAS_GENERIC_PARAMETERS_FLAG,  !myGenericParameters.isEmpty());
    writeFlag(IS_CLASS_EXPLICITLY_FLAG,psi.isClassExplicitly());
    writeFlag(HAS_ABSTRACT_TAG_FLAG,psi.hasAbstractTag());
    writeFlag(HAS_CONST_TAG_FLAG,psi.hasConstTag());

    String explicitName = psi.getExplicitName();
    // Example: the explicit name module:foo/bar sets the module tag and stores foo/bar, dropping
    // the seven-character prefix; a name without the prefix stores no module name.
    final boolean hasModuleTag = explicitName != null && explicitName.startsWith("module:");
    writeFlag(HAS_MODULE_TAG_FLAG, hasModuleTag);
    myModuleName = StringRef.fromString(hasModuleTag ? explicitName.substring("module:".length()) : null);

    String alias = psi.getAlias();
    // The flag decides whether the alias is written and read back, so it is true exactly when the
    // alias is non-null.
    writeFlag(HAS_ALIAS_TAG_FLAG, alias != null);
    myAlias = StringRef.fromString(alias);
  }

  public JSDocCommentStubImpl(StubInputStream stream, StubElement stub) throws IOException {
    super(stream, stub, JSStubElementTypes.DOC_COMMENT);

    // The base constructor has already restored the flags, so these reads see what the PSI
    // constructor wrote.
    boolean hasGenericParameters = readFlag(HAS_GENERIC_PARAMETERS_FLAG);

    if (hasGenericParameters) {
      // Reads the count first, then that many names, matching the write loop in serialize.
      final int genericParametersCount = DataInputOutputUtil.readINT(stream);

      myGenericParameters = new SmartList<>();
      for (int i = 0; i < genericParametersCount; ++i) {
        myGenericParameters.add(stream.readNameString());
      }
    } else {
      // A shared immutable empty list; only the flagged branch builds a mutable SmartList.
      myGenericParameters = Collections.emptyList();
    }
    // Read unconditionally, matching serialize, which writes the namespace with no flag guard.
    myNamespaceForGenericParameters = stream.readName();

    boolean hasModule = readFlag(HAS_MODULE_TAG_FLAG);
    myModuleName = hasModule ? stream.readName() : null;

    boolean hasAlias = readFlag(HAS_ALIAS_TAG_FLAG);
    myAlias = hasAlias ? stream.readName() : null;
  }

  @Override
  public void serialize(StubOutputStream dataStream) throws IOException {
    super.serialize(dataStream);

    // Checks the stored flag rather than the list, so the write mirrors the branch the stream
    // constructor takes.
    if (readFlag(HAS_GENERIC_PARAMETERS_FLAG)) {
      DataInputOutputUtil.writeINT(dataStream, myGenericParameters.size());
      for (String genericParameter : myGenericParameters) {
        dataStream.writeName(genericParameter);
      }
    }
    // The order here, namespace then module then alias, must match the reads in the stream
    // constructor, or every later field is misread.
    writeString(myNamespaceForGenericParameters, dataStream);
    if (readFlag(HAS_MODULE_TAG_FLAG)) writeString(myModuleName, dataStream);
    if (readFlag(HAS_ALIAS_TAG_FLAG)) writeString(myAlias, dataStream);
  }

  @Override
  public JSDocComment createPsi() {
    return new JSDocCommentImpl(this, JSStubElementTypes.DOC_COMMENT);
  }

  @Override
  public void index(IndexSink sink) {
    super.index(sink);
    // Generic parameters without a namespace produce no JSGenericsIndex entry.
    if (!myGenericParameters.isEmpty() && myNamespaceForGenericParameters != null) {
      sink.occurrence(JSGenericsIndex.KEY, myNamespaceForGenericParameters.getString());
    }

    // Only comments whose explicit name had the module: prefix reach JSDocModulesIndex, keyed by
    // the name after the prefix.
    if (myModuleName != null && myModuleName.getString() != null) sink.occurrence(JSDocModulesIndex.KEY, myModuleName.getString());
  }

  @Override
  public boolean hasInterfaceTag() {
    return readFlag(IS_INTERFACE_FLAG);
  }

  @Override
  public boolean hasConstructsTag() {
    return readFlag(HAS_CONSTRUCTS_TAG_FLAG);
  }

  @Override
  protected @NotNull FlagsStructure getFlagsStructure() {
    FlagsStructure flagsStructure = FLAGS_STRUCTURE;
    if (flagsStructure == null) {
      reportNull(0);
    }
    return flagsStructure;
  }

  @Override
  public @NotNull JSContext getJSContext() {
    // Enum flags are read with the same readFlag as the booleans; reportNull(1) throws if it
    // returns null.
    JSContext jsContext = readFlag(JS_CONTEXT_FLAG);
    if (jsContext == null) {
      reportNull(1);
    }
    return jsContext;
  }

  @Override
  public @NotNull JSDocComment.BrowserFamily getBrowserFamily() {
    JSDocComment.BrowserFamily family = readFlag(BROWSER_FAMILY_FLAG);
    if (family == null) {
      reportNull(2);
    }
    return family;
  }

  @Override
  public @NotNull List<String> getGenericParameters() {
    List<String> list = myGenericParameters;
    if (list == null) {
      reportNull(3);
    }
    return list;
  }

  @Override
  public boolean hasNamespaceTag() {
    return readFlag(HAS_NAMESPACE_TAG_FLAG);
  }

  @Override
  public boolean isClassExplicitly() {
    return readFlag(IS_CLASS_EXPLICITLY_FLAG);
  }

  @Override
  public boolean hasAbstractTag() {
    return readFlag(HAS_ABSTRACT_TAG_FLAG);
  }

  @Override
  public boolean hasConstTag() {
    return readFlag(HAS_CONST_TAG_FLAG);
  }

  @Override
  public @Nullable String getAlias() {
    return StringRef.toString(myAlias);
  }

  /**
   * Maps the index to the method name in the message: 1, 2 and 3 give getJSContext,
   * getBrowserFamily and getGenericParameters, and anything else gives getFlagsStructure; it
   * always throws IllegalStateException.
   */
  private static void reportNull(int index) {
    Object[] objects = new Object[2];
    objects[0] = "com/intellij/lang/javascript/psi/stubs/impl/JSDocCommentStubImpl";
    switch (index) {
      case 1:
        objects[1] = "getJSContext";
        break;
      case 2:
        objects[1] = "getBrowserFamily";
        break;
      case 3:
        objects[1] = "getGenericParameters";
        break;
      default:
        objects[1] = "getFlagsStructure";
        break;
    }
    throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", objects));
  }
}
