/*
 * Holds the namespace and a packed set of per-element flags for a JavaScript element with a
 * qualified name, and turns them into stub index entries. Three constructors fill the same state:
 * from the PSI element, from a name and dotted qualified name for synthetic elements, and from a
 * stub stream. The stream constructor must read data in the same order that serialize writes it:
 * superclass data first, then the namespace, and only when HAS_NAMESPACE_FLAG is set. index()
 * combines the flags, the namespace and the overridable doIndex* hooks to decide which keys go to
 * the index sink.
 */
package com.intellij.lang.javascript.psi.stubs.impl;

import com.intellij.lang.Language;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.frameworks.commonjs.CommonJSUtil;
import com.intellij.lang.javascript.index.flags.BooleanStructureElement;
import com.intellij.lang.javascript.index.flags.EnumStructureElement;
import com.intellij.lang.javascript.index.flags.FlagsStructure;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSStubElementType;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.stubs.ES6ExportedMembersByKindIndex;
import com.intellij.lang.javascript.psi.stubs.ES6ExportedNamesIndex;
import com.intellij.lang.javascript.psi.stubs.JSClassIndex;
import com.intellij.lang.javascript.psi.stubs.JSGlobalQualifiedElementIndex;
import com.intellij.lang.javascript.psi.stubs.JSNameIndex;
import com.intellij.lang.javascript.psi.stubs.JSNamespaceIncludingLocalMembersIndex;
import com.intellij.lang.javascript.psi.stubs.JSNamespaceMembersIndex;
import com.intellij.lang.javascript.psi.stubs.JSQualifiedElementIndex;
import com.intellij.lang.javascript.psi.stubs.JSQualifiedStub;
import com.intellij.lang.javascript.psi.stubs.JSSymbolQualifiedNamesIndex;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.types.JSPackageStatementElementType;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSQualifiedObjectStubBase<T extends JSQualifiedNamedElement> extends JSNamedObjectStubBase<T> implements JSQualifiedStub<T> {

  private static final BooleanStructureElement NAMESPACE_EXPLICITLY_DECLARED_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement DEPRECATED_FLAG = new BooleanStructureElement();
  private static final EnumStructureElement<JSAttributeList.AccessType> ACCESS_TYPE_FLAG = new EnumStructureElement<>(JSAttributeList.AccessType.class);
  private static final EnumStructureElement<JSContext> CONTEXT_FLAG = new EnumStructureElement<>(JSContext.class);
  private static final BooleanStructureElement IS_CLASS_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement IS_INTERFACE_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement HAS_NAMESPACE_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement IS_EXPORTED_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement IS_EXPORTED_DEFAULT_OR_ASSIGNMENT_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement IS_NAMESPACE_LOCAL_FLAG = new BooleanStructureElement();
  private static final BooleanStructureElement HAS_JSDOC_FLAG = new BooleanStructureElement();

  /**
   * Adds these elements after the parent's flag structure; getFlagsStructure returns this, so
   * writeFlag and readFlag in this class address these elements.
   */
  protected static final FlagsStructure FLAGS_STRUCTURE =
    new FlagsStructure(JSNamedObjectStubBase.FLAGS_STRUCTURE, NAMESPACE_EXPLICITLY_DECLARED_FLAG, DEPRECATED_FLAG, ACCESS_TYPE_FLAG, CONTEXT_FLAG, IS_CLASS_FLAG, IS_INTERFACE_FLAG,
                       HAS_NAMESPACE_FLAG, IS_EXPORTED_FLAG, IS_EXPORTED_DEFAULT_OR_ASSIGNMENT_FLAG, IS_NAMESPACE_LOCAL_FLAG, HAS_JSDOC_FLAG);

  /**
   * Null when the element has no namespace, and HAS_NAMESPACE_FLAG records whether it is null.
   * getNamespace hides it for local namespaces, but getJSNamespace, getQualifiedName and
   * doIndexNonGlobalSymbol still use it.
   */
  protected final @Nullable JSQualifiedName myNamespace;

  protected JSQualifiedObjectStubBase(final T qualifiedObject, final StubElement parent, @NotNull final JSStubElementType<?, T> elementType) {
    super(qualifiedObject, parent, elementType);
    // HAS_NAMESPACE_FLAG is written from this value below; serialize asserts the two agree.
    myNamespace = qualifiedObject.getJSNamespace().getQualifiedName();
    writeFlag(NAMESPACE_EXPLICITLY_DECLARED_FLAG, qualifiedObject.isNamespaceExplicitlyDeclared());
    writeFlag(ACCESS_TYPE_FLAG, qualifiedObject.getAccessType());
    writeFlag(DEPRECATED_FLAG, qualifiedObject.isDeprecated());
    writeFlag(CONTEXT_FLAG, qualifiedObject.getJSContext());
    // Stored as two booleans; isClassOrInterface decodes them, and INTERFACE wins if both are set.
    final JSElementBase.ClassOrInterface classOrInterface = qualifiedObject.isClassOrInterface();
    writeFlag(IS_CLASS_FLAG, classOrInterface == JSElementBase.ClassOrInterface.CLASS);
    writeFlag(IS_INTERFACE_FLAG, classOrInterface == JSElementBase.ClassOrInterface.INTERFACE);
    writeFlag(HAS_NAMESPACE_FLAG, myNamespace != null);
    writeFlag(IS_EXPORTED_FLAG, qualifiedObject.isExported());
    writeFlag(IS_EXPORTED_DEFAULT_OR_ASSIGNMENT_FLAG, qualifiedObject.isExportedWithDefault());
    writeFlag(IS_NAMESPACE_LOCAL_FLAG, qualifiedObject.getJSNamespace().isLocal());
    writeFlag(HAS_JSDOC_FLAG, qualifiedObject.hasJSDoc());
  }

  protected JSQualifiedObjectStubBase(final String name, final String qName, final StubElement parent, @NotNull final JSContext jsContext,
                                      final @NotNull JSAttributeList.AccessType accessType, @NotNull IStubElementType elementType) {
    super(name, parent, elementType);

    // The namespace is the parent of the parsed qualified name, and stays null when no qName is
    // given.
    final JSQualifiedName qualifiedName = qName != null ? JSQualifiedNameImpl.fromQualifiedName(qName):null;
    // All synthetic elements are just explicitly declared at their namespace declared and so on we should just check that it is non-empty
    // namespace
    myNamespace = qualifiedName != null ? qualifiedName.getParent():null;
    // Synthetic elements always count as explicitly declared; doIndexNonGlobalSymbol then indexes
    // them only when myNamespace is non-null.
    writeFlag(NAMESPACE_EXPLICITLY_DECLARED_FLAG, true);
    writeFlag(ACCESS_TYPE_FLAG, JSAttributeList.AccessType.PACKAGE_LOCAL);
    writeFlag(DEPRECATED_FLAG, false);
    writeFlag(CONTEXT_FLAG, jsContext);
    // Written after the PACKAGE_LOCAL default above, so the caller's accessType is the value that
    // remains.
    writeFlag(ACCESS_TYPE_FLAG, accessType);
    writeFlag(HAS_NAMESPACE_FLAG, myNamespace != null);
    writeFlag(IS_EXPORTED_FLAG, false);
    writeFlag(IS_EXPORTED_DEFAULT_OR_ASSIGNMENT_FLAG, false);
    writeFlag(IS_NAMESPACE_LOCAL_FLAG, false);
  }

  protected JSQualifiedObjectStubBase(final StubInputStream dataStream, final StubElement parentStub, @NotNull final IStubElementType elementType) throws IOException {
    super(dataStream, parentStub, elementType);
    // Reads the namespace only when the flag says serialize wrote one, so the stream stays
    // aligned.
    myNamespace = readFlag(HAS_NAMESPACE_FLAG) ? JSQualifiedNameImpl.deserialize(dataStream) : null;
  }

  @Override
  public void index(final IndexSink sink) {
    String fqn = getQualifiedName();
    // An element whose qualified name is "module.exports" skips the superclass indexing but still
    // takes the steps below.
    if (!"module.exports".equals(fqn)) {
      super.index(sink);
    }
    final String name = getName();
    // doIndexName is false here, so JSNameIndex gets entries only from subclasses that enable it.
    // Even then the language must be ECMA_SCRIPT_L4, or neither plain JavaScript nor a
    // JSLanguageDialect.
    if (name != null && doIndexName()) {
      final Language language = StubTreeUtil.getJSLanguage(this);
      if (
        language == JavaScriptSupportLoader.ECMA_SCRIPT_L4 ||
        (language != JavascriptLanguage.INSTANCE && !(language instanceof JSLanguageDialect))
        ) { // todo ensure meta-language
        sink.occurrence(JSNameIndex.KEY, name);
      }
    }

    // Both qualified-name indexes store the hash code of the fqn string, not the string itself.
    // doIndexQualifiedName defaults to false, so nothing is added unless a subclass enables it.
    if (fqn != null && doIndexQualifiedName()) {
      if (doIndexForQualifiedNameIndex()) sink.occurrence(JSQualifiedElementIndex.KEY, fqn.hashCode());
      if (doIndexForGlobalQualifiedNameIndex()) {
        sink.occurrence(JSGlobalQualifiedElementIndex.KEY, fqn.hashCode());
      }
    }

    if (name != null && readFlag(IS_SYMBOL_FLAG)) {
      boolean shouldProcessExportedIndexes = true;
      final JSQualifiedName namespace = getNamespace();
      // A non-local namespace is indexed by its qualified name. An explicitly declared element
      // with no namespace that is in the global namespace is indexed under "", and in that case
      // the export indexes are skipped.
      if (namespace != null || isNamespaceExplicitlyDeclared()) {
        if (namespace != null) {
          sink.occurrence(JSNamespaceMembersIndex.KEY, namespace.getQualifiedName());
        }
        else if (isGlobalNamespace()) {
          sink.occurrence(JSNamespaceMembersIndex.KEY, "");
          shouldProcessExportedIndexes = false;
        }
      }
      if (shouldProcessExportedIndexes) {
        processExportIndices(sink, name);
      }

      // Unlike getNamespace, this namespace keeps local namespaces, so their members still reach
      // this index.
      final JSNamespace jsNamespace = getJSNamespace();
      final JSQualifiedName namespaceIncludingLocal = jsNamespace.getQualifiedName();
      if (namespaceIncludingLocal != null) {
        sink.occurrence(JSNamespaceIncludingLocalMembersIndex.KEY, namespaceIncludingLocal.getQualifiedName());
      }

      // Example: name "C" in namespace "a.b" indexes the hash of the qualified name built from
      // both. With no namespace, the entry is made only if the namespace is source-strict.
      if (jsNamespace.getQualifiedName() != null || jsNamespace.isSourceStrict()) {
        sink.occurrence(JSSymbolQualifiedNamesIndex.KEY, JSQualifiedNameImpl.create(name, jsNamespace.getQualifiedName()).getQualifiedName().hashCode());
      }
    }
    // An interface is passed as true, so JSClassIndex can tell classes from interfaces under the
    // same name.
    if (name != null && (readFlag(IS_CLASS_FLAG) || readFlag(IS_INTERFACE_FLAG))) {
      sink.occurrence(JSClassIndex.KEY, JSClassIndex.getNameToIndex(name, readFlag(IS_INTERFACE_FLAG)));
    }
  }

  /**
   * An element that is both exported and default-exported records its name twice in
   * ES6ExportedNamesIndex, once under "exp" and once under "def".
   */
  protected void processExportIndices(@NotNull IndexSink sink, @NotNull String name) {
    if (isExported()) {
      sink.occurrence(ES6ExportedMembersByKindIndex.KEY, "exp");
      sink.occurrence(ES6ExportedNamesIndex.KEY, name);
    }
    if (isExportedWithDefault()) {
      sink.occurrence(ES6ExportedMembersByKindIndex.KEY, "def");
      sink.occurrence(ES6ExportedNamesIndex.KEY, name);
    }
  }

  protected boolean doIndexName() {
    return false;
  }

  /**
   * Overridable so that subclasses can decide global membership differently from the stub-tree
   * lookup.
   */
  protected boolean isGlobalNamespace() {
    return StubTreeUtil.isFromGlobalNamespace(this);
  }

  @NotNull
  @Override
  public JSElementBase.ClassOrInterface isClassOrInterface() {
    return readFlag(IS_INTERFACE_FLAG)
                ? JSElementBase.ClassOrInterface.INTERFACE
                : readFlag(IS_CLASS_FLAG) ? JSElementBase.ClassOrInterface.CLASS : JSElementBase.ClassOrInterface.NONE;
  }

  @Override
  public void serialize(final StubOutputStream dataStream) throws IOException {
    super.serialize(dataStream);
    // The assert keeps the flag and the field consistent; otherwise the reading constructor would
    // expect a namespace that was never written.
    if (readFlag(HAS_NAMESPACE_FLAG)) {
      assert myNamespace != null : getClass();
      JSQualifiedNameImpl.serialize(myNamespace, dataStream);
    }
  }

  @Override
  @NotNull
  public JSNamespace getJSNamespace() {
    // Builds a new namespace object on each call from myNamespace and the stored flags.
    return JSNamedTypeFactory.createNamespace(myNamespace, getJSContext(), null, isNamespaceExplicitlyDeclared(), true,
                                              readFlag(IS_NAMESPACE_LOCAL_FLAG));
  }

  @Override
  @Nullable
  public JSQualifiedName getNamespace() {
    // Local namespaces are reported as null here, which also drives the namespace-members branch
    // in index().
    return readFlag(IS_NAMESPACE_LOCAL_FLAG) ? null:myNamespace;
  }

  @Override
  public boolean isNamespaceExplicitlyDeclared() {
    return readFlag(NAMESPACE_EXPLICITLY_DECLARED_FLAG);
  }

  /**
   * Default hooks: qualified-name indexing is off; when a subclass turns it on, only
   * JSQualifiedElementIndex is fed unless it also enables the global one.
   */
  protected boolean doIndexQualifiedName() { return false; }
  protected boolean doIndexForQualifiedNameIndex() { return true; }
  protected boolean doIndexForGlobalQualifiedNameIndex() { return false; }

  /**
   * Example: namespace "a.b" and name "C" give "a.b.C", and no namespace gives "C". Returns null
   * when the name or its string is missing. A local namespace is still used as the prefix here.
   */
  @Override
  public String getQualifiedName() {
    if (myName == null) return null;

    final String name = myName.getString();
    if (name == null) return null;

    final String prefix = myNamespace != null ? myNamespace.getQualifiedName() + '.' : "";
    return prefix + name;
  }

  /**
   * True when the parent's stub type is a package statement or is null. False when there is no
   * parent or the type is anything else.
   */
  protected static boolean isUnderPackageOrUnderFile(final StubElement stub) {
    final StubElement parentStub = stub.getParentStub();
    if (parentStub == null) return false;
    final IStubElementType stubType = parentStub.getStubType();
    if (!(stubType instanceof JSPackageStatementElementType) && stubType != null) {
      return false;
    }
    return true;
  }

  @NotNull
  @Override
  public JSAttributeList.AccessType getAccessType() {
    return readFlag(ACCESS_TYPE_FLAG);
  }
  
  @Override
  public boolean isExported() {
    return readFlag(IS_EXPORTED_FLAG);
  }

  @Override
  public boolean isExportedWithDefault() {
    return readFlag(IS_EXPORTED_DEFAULT_OR_ASSIGNMENT_FLAG);
  }

  @Override
  public boolean isDeprecated() {
    return readFlag(DEPRECATED_FLAG);
  }

  @NotNull
  @Override
  public JSContext getJSContext() {
    return readFlag(CONTEXT_FLAG);
  }
  
  @NotNull
  @Override
  protected FlagsStructure getFlagsStructure() {
    return FLAGS_STRUCTURE;
  }

  @Override
  protected boolean doIndexGlobalSymbol() {
    return doIndexGlobalSymbol(this);
  }

  /**
   * A symbol counts as global when its namespace is not explicitly declared, is a CommonJS export
   * namespace, or is non-local with no qualified name. Every other explicitly declared namespace
   * returns false.
   */
  public static boolean doIndexGlobalSymbol(JSElementBase element) {
    if (!element.isNamespaceExplicitlyDeclared()) {
      return true;
    }
    else {
      final JSNamespace namespace = element.getJSNamespace();
      if (CommonJSUtil.isExportNamespace(namespace)) {
        return true;
      }
      if (!namespace.isLocal() && namespace.getQualifiedName() == null) {
        return true;
      }
    }
    return false;
  }

  @Override
  protected boolean doIndexNonGlobalSymbol() {
    // An explicitly declared element is non-global only when it has a namespace.
    if (!isNamespaceExplicitlyDeclared()) return true;

    return myNamespace != null;
  }

  @Override
  public boolean hasJSDoc() {
    return readFlag(HAS_JSDOC_FLAG);
  }
}
