/*
 * Resolves JavaScript, TypeScript and ECMAScript 4 symbol references. It builds a JSTypeInfo of
 * the namespaces, with their supertypes, that a reference's qualifier may denote, then tests
 * candidate elements against those namespaces. The constructor seeds that info from the context
 * element. The inner JSTypeProcessorBase receives the evaluated qualifier types and adds each
 * one's namespace and hierarchy through addTypeHierarchy and addSupers, while also tightening or
 * loosening how strict matching is. isAcceptableQualifiedItem then compares an element's namespace
 * with the collected context levels and reports a MatchType and accessibility. acceptsFile must
 * run for each file before the per-element checks, because it sets the current file those checks
 * compare against.
 */
package com.intellij.lang.javascript.psi.resolve;

import com.intellij.codeInsight.completion.CompletionUtilCoreImpl;
import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.frameworks.commonjs.CommonJSUtil;
import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.index.JSTypeEvaluateManager;
import com.intellij.lang.javascript.library.JSCorePredefinedLibrariesProvider;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSRecordType;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSThisExpression;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.JSWithStatement;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptClass;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptGlobalModuleExportDeclaration;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.impl.JSUseScopeProvider;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.jsdoc.JSDocTagValue;
import com.intellij.lang.javascript.psi.stubs.JSBaseTypesIndex;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSDecoratedType;
import com.intellij.lang.javascript.psi.types.JSExtendingTypeImpl;
import com.intellij.lang.javascript.psi.types.JSGenericParameterImpl;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSNamedType;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.TypeScriptIndexedAccessJSTypeImpl;
import com.intellij.lang.javascript.psi.types.TypeScriptMappedJSTypeImpl;
import com.intellij.lang.javascript.psi.types.primitives.JSObjectType;
import com.intellij.lang.javascript.psi.types.primitives.TypeScriptNeverJSTypeImpl;
import com.intellij.lang.javascript.psi.util.JSClassUtils;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.refactoring.JSVisibilityUtil;
import com.intellij.openapi.util.Comparing;
import com.intellij.openapi.util.NotNullLazyValue;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.PersistentFSConstants;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.testFramework.LightVirtualFile;
import com.intellij.util.SmartList;

import java.util.EnumSet;
import java.util.List;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseJSSymbolProcessor {

  public static final String HTML_ELEMENT_TYPE_NAME = "HTMLElement";

  /**
   * Set once in the constructor from the context's dialect; both flags are false when no dialect
   * is detected.
   */
  protected final boolean ecmal4;
  protected final boolean typescript;
  /**
   * Collects the namespaces and context levels that candidates are matched against; created
   * through the overridable createTypeInfo.
   */
  @NotNull protected final JSTypeInfo myTypeInfo;
  @NotNull protected final PsiElement myContext;
  @NotNull protected final PsiFile myTargetFile;
  /**
   * May be null; compared with myCurrentFile, and Comparing.equal treats two nulls as equal.
   */
  @Nullable protected final VirtualFile myTargetVirtualFile;
  /**
   * Evaluated on the first getContextScopeNames call, which only happens when a private or
   * protected element needs an access check.
   */
  @NotNull private final NotNullLazyValue<List<JSQualifiedName>> myContextScopesCache;
  /**
   * True only when the dialect supports #-private syntax and the context itself is a #-private
   * field access.
   */
  protected final boolean myPrivateSharpFieldAccess;
  /**
   * Stays false until initCheckFileLevelAccess enables it.
   */
  protected boolean myCheckFileLevelAccess;
  /**
   * Overwritten by acceptsFile for each file being processed; isFromRelevantFileOrDirectory reads
   * it.
   */
  @Nullable protected VirtualFile myCurrentFile;

  /**
   * Exact full qualified names; outside TypeScript, elements whose namespace equals one of them
   * get NOMATCH at the end of isAcceptableQualifiedItem.
   */
  public static final String[] TS_EXCLUDED = new String[]{
    "HTMLElementTagNameMap",
    "DocumentEventMap",
    "HTMLElementEventMap",
    "WindowEventMap",
    "GlobalEventHandlersEventMap",
    "SVGElementTagNameMap",

    "SVGMatrix",
    "WebKitCSSMatrix",

    "DOMMatrix",
    "DOMMatrixReadOnly",
    "DOMMatrix2DInit",
  };

  /**
   * Ordered from strongest to no match; COMPLETE_WITH_CONTEXT means the element matched a level-0
   * context with known static/instance kinds, or the global context level.
   */
  public enum MatchType {
    COMPLETE_WITH_CONTEXT,
    COMPLETE,
    PARTIAL,
    NOMATCH
  }

  /**
   * Signs are only ever added, never removed; addOnlyCompleteMatches decides between them by
   * precedence.
   */
  private final EnumSet<CompleteMatchSign> myCompleteMatchSigns = EnumSet.noneOf(CompleteMatchSign.class);

  /**
   * Global type names count only outside a static context, while global object names count in any
   * context; for example a global type name with JSContext.STATIC is rejected unless it is also a
   * global object name.
   */
  public static boolean isNamedGlobalType(@NotNull String typeString, @NotNull JSContext context) {
    return JSSymbolUtil.GLOBAL_TYPE_NAMES.contains(typeString) && context != JSContext.STATIC ||
           JSSymbolUtil.GLOBAL_OBJECT_NAMES.contains(typeString);
  }

  /**
   * Besides global type names in non-static contexts, the qualifiers "window" and "globalThis" are
   * treated as able to resolve to unqualified symbols.
   */
  public static boolean canBeResolvedToUnqualified(@NotNull String referenceQualifier, @NotNull JSContext referenceQualifierContext) {
    return JSSymbolUtil.GLOBAL_TYPE_NAMES.contains(referenceQualifier) && referenceQualifierContext != JSContext.STATIC ||
           "window".equals(referenceQualifier) ||
           "globalThis".equals(referenceQualifier);
  }

  protected BaseJSSymbolProcessor(@NotNull PsiFile targetFile, @NotNull PsiElement context) {
    myTargetFile = targetFile;
    myTargetVirtualFile = targetFile.getVirtualFile();

    myContext = context;
    // createTypeInfo and initGlobalStatusHint run before any subclass constructor body, so
    // overrides must not rely on subclass fields.
    myTypeInfo = createTypeInfo(initGlobalStatusHint(context));
    // The supplier calls getContext() rather than capturing the parameter, so it is evaluated only
    // on demand.
    myContextScopesCache = NotNullLazyValue.createValue(() -> JSVisibilityUtil.calculateContextNames(getContext()));

    // The dialect is read after myContext is set because myPrivateSharpFieldAccess also inspects
    // myContext.
    final DialectOptionHolder holder = DialectDetector.dialectOfElement(context);
    ecmal4 = holder != null && holder.isECMA4;
    typescript = holder != null && holder.isTypeScript;
    myPrivateSharpFieldAccess = holder != null &&
                                holder.hasFeature(JSLanguageFeature.PRIVATE_SHARP_SYNTAX) &&
                                JSUtils.isPrivateFieldSharpAccessContext(myContext);

    // Every framework handler may add its own context types to the type info before any candidate
    // is processed.
    for (FrameworkIndexingHandler handler : FrameworkIndexingHandler.getIndexingHandlers()) {
      handler.addContextType(myTypeInfo, context);
    }

    if (context instanceof JSReferenceExpression) {
      final JSReferenceExpression refExpr = (JSReferenceExpression)context;
      final JSExpression qualifier = JSResolveUtil.getRealRefExprQualifier(refExpr);
      // Only for unqualified references in plain JavaScript: each global type name is added as an
      // instance namespace and each global object name as a static namespace, with hierarchies, so
      // their members can resolve without a qualifier.
      if (!typescript && !ecmal4 && qualifier == null) {
        for (String globalTypeName : JSSymbolUtil.GLOBAL_TYPE_NAMES) {
          addTypeHierarchy(JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.create(globalTypeName, null), JSContext.INSTANCE, null, true));
        }
        for (String globalTypeName : JSSymbolUtil.GLOBAL_OBJECT_NAMES) {
          addTypeHierarchy(JSNamedTypeFactory.createNamespace(JSQualifiedNameImpl.create(globalTypeName, null), JSContext.STATIC, null, true));
        }
      }
    }
  }

  /**
   * Hook for subclasses that need their own JSTypeInfo subtype.
   */
  protected JSTypeInfo createTypeInfo(@NotNull JSTypeInfo.GlobalStatusHint globalStatusHint) {
    return new JSTypeInfo(globalStatusHint);
  }

  @NotNull
  protected JSTypeInfo.GlobalStatusHint initGlobalStatusHint(@Nullable PsiElement context) {
    final JSExpression contextRefQualifier = context instanceof JSReferenceExpression ? ((JSReferenceExpression)context).getQualifier() : null;
    if (contextRefQualifier != null) {
      return JSTypeInfo.GlobalStatusHint.NONGLOBAL;
    }

    final boolean withinWithStatement = PsiTreeUtil.getParentOfType(context, JSWithStatement.class) != null;
    // Checks the real qualifier, which may differ from the syntactic one already tested above.
    if (context instanceof JSReferenceExpression && !withinWithStatement && JSResolveUtil.getRealRefExprQualifier((JSReferenceExpression)context) == null) {
      return JSTypeInfo.GlobalStatusHint.GLOBAL;
    }

    return JSTypeInfo.GlobalStatusHint.UNKNOWN;
  }

  /**
   * A strict namespace for this restricts results to complete matches; a null or non-strict one
   * forces an unknown context instead.
   */
  protected void updateTypeInfoFromThis(@Nullable JSNamespace ns) {
    if (ns != null && JSTypeUtils.isStrictType(ns)) {
      setAddOnlyCompleteMatches();
    }
    else {
      myTypeInfo.setForcedUnknownContext();
    }
  }

  /**
   * Adds the namespace as the top of its hierarchy, then its supertypes as non-top entries.
   */
  public void addTypeHierarchy(@NotNull final JSNamespace namespace) {
    myTypeInfo.addNamespace(namespace, true);
    addSupers(namespace);
  }

  /**
   * Does nothing for namespaces without a qualified name; otherwise walks the indexed hierarchy,
   * collects parent namespaces and adds them after the walk so the generic-argument hook sees the
   * full list.
   */
  public void addSupers(@NotNull final JSNamespace namespace) {
    final JSQualifiedName name = namespace.getQualifiedName();
    if (name != null) {
      final JSContext staticOrInstance =
        namespace.getJSContext();
      final boolean isStrict = namespace.isSourceStrict();
      final List<JSNamespace> parentClasses = new SmartList<>();

      // Each callback returns true, so the iteration visits the whole hierarchy unless
      // processObjectLiteral stops it.
      final JSHierarchyProcessor processor = new JSHierarchyProcessor() {
        @Override
        public boolean processNamespace(String serializedType, VirtualFile file) {
          // Parents are deserialized with the strictness of the starting namespace; unknown
          // entries, JSObjectType and unnamed namespaces are skipped.
          final JSNamespace baseNs = JSBaseTypesIndex.deserializeHierarchyElement(serializedType, isStrict);
          if (baseNs == null || baseNs instanceof JSObjectType) return true;
          if (baseNs.getQualifiedName() != null) parentClasses.add(baseNs);
          return true;
        }

        @Override
        public boolean processClass(final JSClass clazz) {
          final String name = clazz.getQualifiedName();
          // The root Object class is not added as a parent.
          if ("Object".equals(name)) return true;
          if (name != null) {
            final JSQualifiedName qName =
              JSQualifiedNameImpl.fromQualifiedName(name);
            // Class parents inherit the static/instance context of the namespace whose supers are
            // being collected.
            final JSNamespace namespace =
              JSNamedTypeFactory.createNamespace(qName, staticOrInstance, null, true);
            parentClasses.add(namespace);
          }
          return true;
        }

        @Override
        public boolean processObjectLiteral(JSObjectLiteralExpression objectLiteral) {
          return BaseJSSymbolProcessor.this.processObjectLiteral(objectLiteral);
        }
      };

      final String typeString = JSBaseTypesIndex.getTextForProcessingHierarchy(namespace);
      JSTypeEvaluateManager.iterateTypeHierarchy(typeString, processor, myContext);

      for (final JSNamespace parentClass : addGenericArgumentsForParentClasses(namespace, parentClasses)) {
        myTypeInfo.addNamespace(parentClass, false);
      }
    }
  }

  /**
   * Default lets the hierarchy walk continue past object literals.
   */
  protected boolean processObjectLiteral(@NotNull final JSObjectLiteralExpression objectLiteral) {
    return true;
  }

  @NotNull
  protected List<JSNamespace> addGenericArgumentsForParentClasses(@NotNull final JSNamespace namespace, @NotNull final List<JSNamespace> parentClasses) {
    return parentClasses;
  }

  public abstract String getRequiredName();

  public void forceSetAddOnlyCompleteMatches() {
    addCompleteMatchSign(CompleteMatchSign.FORCED_COMPLETE_MATCH);
  }

  public void setAddOnlyCompleteMatches() {
    addCompleteMatchSign(CompleteMatchSign.COMPLETE_MATCH);
  }

  public void allowPartialResults() {
    addCompleteMatchSign(CompleteMatchSign.INCOMPLETE_MATCH);
  }

  private void addCompleteMatchSign(@NotNull final CompleteMatchSign sign) {
    myCompleteMatchSigns.add(sign);
  }

  /**
   * Precedence is forced over incomplete over complete; for example COMPLETE_MATCH plus
   * INCOMPLETE_MATCH yields false, and adding FORCED_COMPLETE_MATCH then yields true; with no
   * signs the result is false.
   */
  public boolean addOnlyCompleteMatches() {
    if (myCompleteMatchSigns.contains(CompleteMatchSign.FORCED_COMPLETE_MATCH)) return true;
    if (myCompleteMatchSigns.contains(CompleteMatchSign.INCOMPLETE_MATCH)) return false;
    if (myCompleteMatchSigns.contains(CompleteMatchSign.COMPLETE_MATCH)) return true;
    return false;
  }

  protected final boolean isGlobalNS(@Nullable final JSQualifiedName namespace, final boolean includeGlobalObjects) {
    return isGlobalNS(namespace, typescript, includeGlobalObjects);
  }

  /**
   * A null namespace is always global; any other namespace is never global in TypeScript;
   * otherwise only a top-level global object or type name counts, and only when
   * includeGlobalObjects is set, so "Math" qualifies while "a.Math" does not.
   */
  public static boolean isGlobalNS(@Nullable final JSQualifiedName namespace, final boolean isTypeScript, final boolean includeGlobalObjects) {
    if (namespace == null) return true;
    if (isTypeScript) return false;
    final String name = namespace.getName();
    return includeGlobalObjects && (
      JSSymbolUtil.GLOBAL_OBJECT_NAMES.contains(name)
      || JSSymbolUtil.GLOBAL_TYPE_NAMES.contains(name)) &&
           namespace.getParent() == null;
  }

  /**
   * Unlike the dialect-aware overload, this one ignores TypeScript, treats an empty name as global
   * and always includes global object and type names.
   */
  @Contract("null -> true")
  public static boolean isGlobalNS(@Nullable final JSQualifiedName namespace) {
    if (namespace == null) return true;
    String name = namespace.getName();
    if (name.isEmpty()) return true;
    return namespace.getParent() == null && (JSSymbolUtil.GLOBAL_OBJECT_NAMES.contains(name)
                                             || JSSymbolUtil.GLOBAL_TYPE_NAMES.contains(name));
  }

  /**
   * Records the file as current even when it is rejected; a file is accepted only when its
   * ECMAScript 4 status matches the context's.
   */
  public boolean acceptsFile(final PsiFile file) {
    myCurrentFile = file.getViewProvider().getVirtualFile();
    boolean currentFileEcma = file.getLanguage() == JavaScriptSupportLoader.ECMA_SCRIPT_L4;
    return ecmal4 == currentFileEcma;
  }

  protected boolean isFromRelevantFileOrDirectory() {
    return Comparing.equal(myTargetVirtualFile, myCurrentFile);
  }

  public boolean toCheckFileLevelAccess() {
    return myCheckFileLevelAccess;
  }

  /**
   * Skipped for qualified contexts; enabled for JS target files, ES6 contexts or contexts inside
   * an external module, then disabled again when a reference qualifier is unresolved, resolves to
   * a parameter, or resolves into another file.
   */
  protected final void initCheckFileLevelAccess() {
    if (myTypeInfo.isNonGlobalContext()) {
      return;
    }

    if (myTargetFile instanceof JSFile ||
        DialectDetector.isES6(myContext) ||
        ES6PsiUtil.findExternalModule(myContext) != null
    ) {
      myCheckFileLevelAccess = true;

      if (myContext instanceof JSReferenceExpression) {
        final JSExpression qualifier = ((JSReferenceExpression)myContext).getQualifier();

        if (qualifier instanceof JSReferenceExpression) {
          final PsiElement resolve = ((JSReferenceExpression)qualifier).resolve();
          if (resolve == null ||
              resolve instanceof JSParameter ||
              !resolve.getContainingFile().getOriginalFile().isEquivalentTo(myTargetFile)
          ) {
            // if our qualifier is resolved and resolved to namespace from non relevant js file
            // then we definitely can not accept current element as visible !!
            myCheckFileLevelAccess = false;
          }
        }
      }
    }
  }

  /**
   * Returns a message key describing why the element is not acceptable, or null when nothing is
   * reported.
   */
  @Nullable
  public String isAcceptable(@NotNull JSPsiElementBase element) {
    // #-private items outside a #-access context are reported only when reached through this; any
    // other access returns null here without the file-level checks.
    if (!myPrivateSharpFieldAccess && JSUtils.isPrivateSharpItem(element)) {
      if (myContext instanceof JSReferenceExpression && ((JSReferenceExpression)myContext).getQualifier() instanceof JSThisExpression) {
        return "javascript.private.member.is.not.accessible.without.sharp.message";
      }
      return null;
    }
    if (!toCheckFileLevelAccess()) {
      return null;
    }

    final PsiFile file = element.getContainingFile();

    // Only module files, meaning status neither NONE nor MAYBE_COMMONJS, are checked, and
    // TypeScript global module export declarations are exempt.
    if (file instanceof JSFile && ((JSFile)file).getModuleStatus() != JSFile.ModuleStatus.NONE &&
        ((JSFile)file).getModuleStatus() != JSFile.ModuleStatus.MAYBE_COMMONJS &&
        !(element instanceof TypeScriptGlobalModuleExportDeclaration)) {
      // todo think for other cases
      if (element.getContext() instanceof JSDocComment && file.equals(myTargetFile)) return null;

      final JSNamespace jsNamespace = element.getJSNamespace();
      final JSQualifiedName namespace = jsNamespace.getQualifiedName();
      boolean isCommonJSExported = CommonJSUtil.isExportNamespace(jsNamespace);
      // Only elements with no namespace, or in a CommonJS export namespace, are checked further;
      // namespaced elements fall through to null.
      if (namespace == null || isCommonJSExported) {
        // An exported element used without a qualifier needs an import; a qualified use of it
        // falls through to null.
        if (myContext instanceof JSReferenceExpression && isExportedElement(element, isCommonJSExported)) {
          if (((JSReferenceExpression)myContext).getQualifier() == null) {
            return "javascript.element.need.to.be.imported";
          }
        }
        else {
          // with names spaces every exportable element could not be accessed directly - should be imported
          if (jsNamespace.isLocal()) {
            return null;
          }
          return "javascript.element.need.to.be.exported";
        }
      }
    }

    return null;
  }

  /**
   * Counts ES6 or TypeScript export, including default export, or membership in a CommonJS export
   * namespace.
   */
  private static boolean isExportedElement(@NotNull final JSPsiElementBase element, final boolean isCommonJSExported) {
    return (DialectDetector.isES6(element) || DialectDetector.isTypeScript(element)) && (element.isExported() || element.isExportedWithDefault()) ||
           isCommonJSExported;
  }

  /**
   * When the type is callable, or is the static side of a TypeScript class, the Function type's
   * instance namespace is added so function members resolve; its strictness follows the type
   * source.
   */
  protected void tryAddFunctionType(@NotNull final JSType type, final @Nullable PsiElement source) {
    if (JSTypeUtils.hasFunctionType(type, false, myContext) ||
        (source instanceof TypeScriptClass
        && type instanceof JSNamedType
        && ((JSNamedType)type).isStaticOrInstance() == JSContext.STATIC))
    {
      // Prefers the source element's file when it is a real, valid element, and otherwise uses the
      // type source's scope.
      PsiFile src =
        source != null && source != PsiUtilCore.NULL_PSI_ELEMENT && source.isValid() ? source.getContainingFile() : type.getSource().getScope();

      myTypeInfo.addNamespace(JSTypeUtils.getFunctionTypeName(src, false), false, JSContext.INSTANCE, type.getSource().isStrict());
    }
  }

  /**
   * Only explicitly declared types can be strict, and broad types are excluded; for example an
   * empty record type {} is not strict in JavaScript but is strict in TypeScript.
   */
  protected boolean isStrictTypingPossible(@Nullable PsiElement source, @NotNull JSType type) {
    return source == JSTypeEvaluator.EXPLICIT_TYPE_MARKER_ELEMENT &&
           !(type instanceof JSObjectType) &&
           !(type instanceof JSAnyType) &&
           (!(type instanceof TypeScriptIndexedAccessJSTypeImpl) || typescript) &&
           (!(type instanceof JSRecordType) || ((JSRecordType)type).hasMembers() || typescript) &&
           !(type instanceof TypeScriptNeverJSTypeImpl) &&
           !(type instanceof JSGenericParameterImpl) &&
           (!(type instanceof TypeScriptMappedJSTypeImpl) || !((TypeScriptMappedJSTypeImpl)type).hasForeignGenericParameters()) &&
           (!(type instanceof JSGenericTypeImpl) || isStrictGenericType((JSGenericTypeImpl)type));
  }

  /**
   * In TypeScript every generic is strict; in JavaScript a generic over Object, or one with any
   * unresolved type parameter as an argument, is not.
   */
  private boolean isStrictGenericType(@NotNull JSGenericTypeImpl type) {
    if (typescript) return true;

    if (type.getType() instanceof JSObjectType) return false;

    for (JSType jsType : type.getArguments()) {
      if (jsType instanceof JSGenericParameterImpl) return false;
    }

    return true;
  }

  static boolean isValidType(final String parameterType) {
    return parameterType != null && !parameterType.isEmpty();
  }

  /**
   * The package scope comes from the first available source: a package statement, the package part
   * of the class's qualified name, or the MXML package.
   */
  protected void addPackageScope(@Nullable final JSClass jsClass, @Nullable final PsiElement expression) {
    final String packageQualifier = JSResolveUtil.findPackageStatementQualifier(expression);

    if (packageQualifier != null) {
      myTypeInfo.buildIndexListFromQNameAndCorrectQName(packageQualifier);
    } else if (jsClass != null) {
      final String qName = jsClass.getQualifiedName();
      // A qualified name equal to the simple name has no package part; for "a.b.C" the index is 3
      // and "a.b" is used, while index > 0 rejects a leading dot.
      if ( qName != null && !qName.equals(jsClass.getName())) {
        final int index = qName.lastIndexOf('.');
        if (index > 0)
          myTypeInfo.buildIndexListFromQNameAndCorrectQName(qName.substring(0,index));
      }
    } else {
     final String packageName = ActionScriptResolveUtil.findPackageForMxml(expression);
      if (isValidType(packageName))
        myTypeInfo.buildIndexListFromQNameAndCorrectQName(packageName);
    }
  }

  protected List<JSQualifiedName> getContextScopeNames() {
    return myContextScopesCache.getValue();
  }

  @NotNull
  public PsiElement getContext() {
    return myContext;
  }

  @NotNull
  public JSTypeInfo getTypeInfo() {
    return myTypeInfo;
  }

  /**
   * Runs early rejections, then context-level matching, then fallbacks; the matched level's
   * relative depth and the access result are returned through the two refs.
   */
  @NotNull
  protected MatchType isAcceptableQualifiedItem(@NotNull final JSPsiElementBase element,
                                                @NotNull final Ref<Integer> typeHierarchyLevel,
                                                final @NotNull Ref<Boolean> isAccessibleRef) {
    // we need to check access privileges for element

    if (!myPrivateSharpFieldAccess && JSUtils.isPrivateSharpItem(element)) {
      return MatchType.NOMATCH;
    }

    final JSQualifiedName namespace = getElementNamespace(element);
    final JSNamespace elementJSNamespace = element.getJSNamespace();
    final boolean isElementLocal = elementJSNamespace.isLocal();
    final boolean isNamespaceExplicitlyDeclared = element.isNamespaceExplicitlyDeclared();

    // With includeGlobalObjects false this is true exactly when the namespace is null; the second
    // flag also accepts top-level global names outside TypeScript.
    boolean isGlobal = isGlobalNS(namespace, false);
    boolean isGlobalIncludeGlobalObjects = isGlobal || isGlobalNS(namespace, true);
    // Private global elements are visible only from the target's own file; this relies on
    // acceptsFile having set myCurrentFile.
    if (isGlobalIncludeGlobalObjects &&
        isPrivate(element) &&
        !isFromRelevantFileOrDirectory()) {
      return MatchType.NOMATCH;
    }

    // In qualified contexts, explicitly namespaced global elements are rejected, except that
    // global-object namespaces stay allowed for WalkUpResolveProcessor unless the element is a
    // variable or non-expression function.
    if (myTypeInfo.isNonGlobalContext() &&
        isNamespaceExplicitlyDeclared &&
        (isGlobal
         || (isGlobalIncludeGlobalObjects && !(this instanceof WalkUpResolveProcessor))
         || ((element instanceof JSVariable
              || element instanceof JSFunction && !(element instanceof JSFunctionExpression))
             && isGlobalNS(namespace, true)))) {
      return MatchType.NOMATCH;
    }

    final Ref<JSContextLevel> contextLevelRef = Ref.create(null);
    final MatchType result = iterateContextLevels(element, contextLevelRef, namespace, elementJSNamespace);
    // A level is recorded only when a complete match was returned, so depth and accessibility are
    // set before that result is returned.
    JSContextLevel contextLevel = contextLevelRef.get();
    if (contextLevel != null) {
      typeHierarchyLevel.set(contextLevel.myRelativeLevel);
      updateAccessible(element, isAccessibleRef, contextLevel);
    }
    if (result != null) return result;

    // Without a matching level, a global context accepts only global namespaces, judged with the
    // dialect and including global objects.
    if (myTypeInfo.isGlobalContext() &&
      !isGlobalNS(namespace, typescript, true)) {
      return MatchType.NOMATCH;
    }

    // Explicitly declared local elements without a namespace are rejected, except classes
    // referenced from a JSDoc tag value.
    if (isNamespaceExplicitlyDeclared &&
        isElementLocal &&
        namespace == null &&
        (!(myContext instanceof JSDocTagValue) || !(element instanceof JSClass))
    ) {
      return MatchType.NOMATCH;
    }
    // Class members and properties are never matched from a global context.
    if (myTypeInfo.isGlobalContext() &&
        (JSClassUtils.isClassMember(element) || element instanceof JSProperty)) {
      return MatchType.NOMATCH;
    }
    if (isNamespaceExplicitlyDeclared &&
      isGlobalIncludeGlobalObjects &&
      myTypeInfo.isGlobalContext()) {
      return MatchType.COMPLETE;
    }
    // Outside TypeScript, the listed map types are never offered.
    if (namespace != null &&
        !typescript &&
        isTSExcludedMap(namespace)) {
      return MatchType.NOMATCH;
    }
    return MatchType.PARTIAL;
  }

  /**
   * For private and protected elements only, walks the levels in order; a relative level of 0
   * starts a new hierarchy and resets the scope flag. For levels [A(0), B(1)] where A is among the
   * context scope names and B matched, withinScope is true.
   */
  private void updateAccessible(@NotNull final JSPsiElementBase element,
                                @NotNull final Ref<Boolean> isAccessibleRef,
                                @NotNull final JSContextLevel contextLevel) {
    final JSAttributeList.AccessType accessType = getElementAccessType(element);
    if (accessType == JSAttributeList.AccessType.PRIVATE ||
        accessType == JSAttributeList.AccessType.PROTECTED) {
      final PsiElement context = myContext;
      final List<JSQualifiedName> scopeNames = getContextScopeNames();
      boolean withinScope = false;
      for (JSContextLevel level : myTypeInfo.myContextLevels) {
        if (level.myRelativeLevel == 0) {
          withinScope = false;
        }
        if (!withinScope && scopeNames.contains(level.myNamespace.getQualifiedName())) {
          withinScope = true;
        }
        if (level == contextLevel) {
          final PsiFile elementContainingFile = element.getContainingFile();
          final PsiFile contextContainingFile = context.getContainingFile();
          // If either file is missing, the ref is left unchanged.
          if (elementContainingFile == null || contextContainingFile == null) return;
          final boolean isAccessible = JSVisibilityUtil.isAccessible(
            element,
            accessType,
            contextLevel.myRelativeLevel == 0,
            withinScope,
            elementContainingFile.isEquivalentTo(contextContainingFile));
          isAccessibleRef.set(isAccessible);

          break;
        }
      }
    }
  }

  /**
   * Overridable so subclasses can compute access differently.
   */
  @NotNull
  protected JSAttributeList.AccessType getElementAccessType(@NotNull final JSPsiElementBase element) {
    return element.getAccessType();
  }

  private static boolean isTSExcludedMap(final JSQualifiedName namespace) {
    String qualifiedName = namespace.getQualifiedName();
    for (String map : TS_EXCLUDED) {
      if (qualifiedName.equals(map)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns null when there are no levels, or when none matches and no static/instance mismatch
   * occurred, letting the caller fall back.
   */
  @Nullable
  private MatchType iterateContextLevels(@NotNull final JSPsiElementBase element, @NotNull Ref<JSContextLevel> contextLevelRef,
                                         @Nullable final JSQualifiedName namespace,
                                         @NotNull final JSNamespace elementJSNamespace) {
    if (myTypeInfo.myContextLevels.isEmpty()) return null;

    final JSContext elementStaticOrInstance = element.getJSContext();
    final PsiFile elementFile = element.getContainingFile();
    boolean jsContextMismatched = false;

    for (JSContextLevel contextLevel : myTypeInfo.myContextLevels) {
      if (!contextLevel.isElementInScope(element, elementFile, elementJSNamespace, myTargetFile)) {
        continue;
      }
      JSQualifiedName currentContextNamespace = contextLevel.myNamespace.getQualifiedName();

      JSQualifiedName currentNs = namespace;
      // A strict unnamed level never matches a property whose namespace is null and non-strict.
      if (currentContextNamespace == null
          && contextLevel.myNamespace.isSourceStrict() &&
          element instanceof JSProperty && namespace == null
          && !elementJSNamespace.isSourceStrict()
      ) {
        continue;
      }

      // Names are compared from the last component upwards; context a.b against namespace a.b
      // strips b then a and matches, while against namespace b one side is left with a and does
      // not match.
      while (currentContextNamespace != null
          && currentNs != null
          && currentContextNamespace.getName().equals(currentNs.getName())) {
        currentNs = currentNs.getParent();
        currentContextNamespace = currentContextNamespace.getParent();
      }
      if (currentContextNamespace == null && currentNs == null) {
        // A static/instance mismatch is remembered, and afterwards levels with UNKNOWN context are
        // skipped in favour of a level with a known, compatible context.
        if (!contextLevel.myNamespace.getJSContext().isCompatibleWith(elementStaticOrInstance)) {
          jsContextMismatched = true;
          continue;
        }

        if (jsContextMismatched && contextLevel.myNamespace.getJSContext() == JSContext.UNKNOWN) {
          // prefer more correct static or instance context at the expense of types which are mismatched with namespace
          continue;
        }

        contextLevelRef.set(contextLevel);

        if (contextLevel.myRelativeLevel == 0 &&
            (elementStaticOrInstance != JSContext.UNKNOWN &&
             contextLevel.myNamespace.getJSContext() != JSContext.UNKNOWN ||
             contextLevel == JSTypeInfo.GLOBAL_CONTEXT_LEVEL)) {
          return MatchType.COMPLETE_WITH_CONTEXT;
        }
        return MatchType.COMPLETE;
      }
    }
    // A remembered mismatch with no later match rejects the element outright.
    return jsContextMismatched ? MatchType.NOMATCH : null;
  }

  /**
   * ECMAScript 4 class members use the class's provided namespace rather than the element's own.
   */
  private JSQualifiedName getElementNamespace(@NotNull final JSPsiElementBase element) {
    final PsiElement parent = element.getContext();
    return ecmal4 && parent instanceof JSClass ? JSQualifiedNameImpl.buildProvidedNamespace((JSClass)parent) : element.getJSNamespace().getQualifiedName();
  }

  private static boolean isPrivate(@NotNull final JSPsiElementBase element) {
    return element.getAccessType() == JSAttributeList.AccessType.PRIVATE;
  }

  @Contract("null -> null")
  public static JSExpression getOriginalQualifier(@Nullable JSExpression rawqualifier) {
    if (rawqualifier == null) return null;
    final JSExpression element = (JSExpression)CompletionUtilCoreImpl.getOriginalElement(rawqualifier);
    return element != null ? element : rawqualifier;
  }

  public static boolean isCompleteOrWithContextMatchType(@Nullable final MatchType matchType) {
    return matchType == MatchType.COMPLETE_WITH_CONTEXT || matchType == MatchType.COMPLETE;
  }

  /**
   * Core library elements outside TypeScript get at most HAS_JSDOC, and only when they have no
   * namespace, then return early; other elements are tagged for documentation, minor importance,
   * definitions inside non-constructor class members, self definitions and assignments.
   */
  public static void addResolveResultTags(@NotNull final EnumSet<JSTaggedResolveResult.ResolveResultTag> tags,
                                          @Nullable final PsiElement element,
                                          @NotNull PsiElement context) {
    if (element instanceof JSElementBase && isJavaScriptCoreLibraryElement(element, DialectDetector.isTypeScript(context))) {
      if (((JSElementBase)element).getNamespace() == null) {
        tags.add(JSTaggedResolveResult.ResolveResultTag.HAS_JSDOC);
      }
      return;
    }
    if (element instanceof JSElementBase && ((JSElementBase)element).hasJSDoc()) {
      tags.add(JSTaggedResolveResult.ResolveResultTag.HAS_JSDOC);
    }
    if (element instanceof JSImplicitElement && ((JSImplicitElement)element).getTypeString() != null) {
      tags.add(JSTaggedResolveResult.ResolveResultTag.HAS_JSDOC);
    }
    if (
        element instanceof JSImplicitElement && ((JSImplicitElement)element).hasMinorImportance() ||
        element != null && isTooBigForHighlighting(PsiUtilCore.getVirtualFile(element)) ||
        isFromMinifiedFile(element)
    ) {
      tags.add(JSTaggedResolveResult.ResolveResultTag.MINOR_IMPORTANCE);
    }
    if (element instanceof JSDefinitionExpression) {
      final PsiElement scopeNode = JSUseScopeProvider.getLexicalScopeOrFile(element);

      if (scopeNode != null && JSClassUtils.isClassMember(scopeNode) && !JSResolveUtil.isConstructorFunction(scopeNode)) {
        tags.add(JSTaggedResolveResult.ResolveResultTag.NON_CONSTRUCTOR_DEFINITION);
      }

      if (context instanceof JSReferenceExpression && JSResolveUtil.isSameReference((JSReferenceExpression)context, element)) {
        tags.add(JSTaggedResolveResult.ResolveResultTag.SELF_DEFINITION);
      }
    }
    if (element instanceof JSDefinitionExpression && !((JSDefinitionExpression)element).isDeclaration()) {
      tags.add(JSTaggedResolveResult.ResolveResultTag.IS_ASSIGNMENT);
    }
  }

  /**
   * In-memory light files are never reported as too big; others are compared with the IDE's
   * intellisense size limit.
   */
  public static boolean isTooBigForHighlighting(@Nullable VirtualFile file) {
    if (file == null) return false;
    return !(file instanceof LightVirtualFile) &&
           file.getLength() > PersistentFSConstants.getMaxIntellisenseFileSize();
  }

  private static boolean isFromMinifiedFile(@Nullable PsiElement element) {
    if (element == null) return false;
    PsiFile file = element.getContainingFile();
    return file instanceof JSFile && ((JSFile)file).isMinified();
  }

  private enum CompleteMatchSign {
    COMPLETE_MATCH,
    INCOMPLETE_MATCH,
    FORCED_COMPLETE_MATCH
  }

  /**
   * Never true in TypeScript or for the explicit type marker element.
   */
  protected static boolean isJavaScriptCoreLibraryElement(@Nullable final PsiElement sourceElement, boolean typescript) {
    return !typescript &&
           sourceElement != JSTypeEvaluator.EXPLICIT_TYPE_MARKER_ELEMENT &&
           JSCorePredefinedLibrariesProvider.isLibraryElement(sourceElement);
  }

  /**
   * Builds a static namespace from the reference and adds it only when one could be built.
   */
  protected void addReferenceNamespace(@NotNull final JSReferenceExpression qualifier, boolean isTopClassInHierarchy) {
    final JSNamespace ns = JSSymbolUtil.createNamespaceFromReferenceExpression(qualifier, JSContext.STATIC, true);
    if (ns != null) myTypeInfo.addNamespace(ns, isTopClassInHierarchy);
  }


  /**
   * Inner type processor that receives the evaluated types of a qualifier and writes namespaces
   * and strictness signs into the enclosing processor's state.
   */
  public abstract class JSTypeProcessorBase implements JSTypeProcessor {
    /**
     * Set by setUnknownElement and never cleared for this processor instance.
     */
    private boolean hasUnknownElement;

    protected void evaluateQualifier(@NotNull JSExpression qualifier,
                                     @NotNull final JSExpression originalQualifier) {
      // Evaluation must come first, since the condition below reads state set by its callbacks.
      JSTypeEvaluator.evaluateTypes(originalQualifier, this);
      // The locally evaluated namespace is added as a fallback when results are uncertain: an
      // unknown element, partial results allowed, nothing collected yet, or a TypeScript reference
      // qualifier.
      if (hasUnknownElement || !addOnlyCompleteMatches() ||
          myTypeInfo.isEmpty() ||
          qualifier instanceof JSReferenceExpression && DialectDetector.isTypeScript(qualifier)) {
        // support of enum members / initalizing closures || some of complex type patterns

        final JSNamespace namespace = JSSymbolUtil.evaluateNamespaceLocally(qualifier);
        if (namespace != null) {
          myTypeInfo.addNamespace(namespace, false);
        }
      }
    }

    @Override
    public void processResolvedElement(@NotNull final PsiElement element, @NotNull JSEvaluationResultContext evaluateContext) {
      // Resolving to a file restricts results to complete matches, except for a JS file whose
      // default export references an import.
      if (element instanceof PsiFile && !(element instanceof JSFile && ((JSFile)element).referencesImportInDefaultExport())) {
        setAddOnlyCompleteMatches();
      }
    }

    /**
     * True only for contexts like a.b where a is an unqualified reference and the source is a core
     * library element outside TypeScript.
     */
    private boolean isTopLevelJSCoreLibraryElement(@Nullable PsiElement sourceElement) {
      if (!(myContext instanceof JSReferenceExpression)) {
        return false;
      }

      final JSExpression qualifier = ((JSReferenceExpression)myContext).getQualifier();
      return qualifier instanceof JSReferenceExpression &&
             ((JSReferenceExpression)qualifier).getQualifier() == null &&
             isJavaScriptCoreLibraryElement(sourceElement, typescript);
    }

    @Override
    public void setUnknownElement(@NotNull PsiElement element) {
      hasUnknownElement = true;
      // Calls this class's own allowPartialResults, which is empty by default.
      allowPartialResults();
    }

    protected void addFullQualifierAsNamespace(@Nullable PsiElement qualifier, @NotNull final JSType type) {
      if (qualifier instanceof JSExpression) {
        final PsiElement element =
          type.getSource().getSourceElement();
        // Only strict TypeScript types seen from a JavaScript context whose source is a top-level
        // core library element add the qualifier's namespace as the top of the hierarchy.
        if (isStrictTypeScriptInJSContext(type) && isTopLevelJSCoreLibraryElement(element)) {
          // we don't accept specialized object notation just for now ( mm.String.xxx)
          final JSNamespace namespace =
            JSSymbolUtil.evaluateReferencedNamespace((JSExpression)qualifier, true);
          if (namespace != null) myTypeInfo.addNamespace(namespace, true);
        }
      }
    }

    protected boolean isStrictTypeScriptInJSContext(@NotNull final JSType type) {
      return !typescript && type.isTypeScript() && type.isSourceStrict();
    }

    protected final void processCandidate(@NotNull final JSType type, @NotNull JSEvaluateContext context, @Nullable final PsiElement source) {
      // Each type is handled once per evaluation context, and decorated types are ignored.
      if (context.ensureProcessed(type)) return;
      if (type instanceof JSDecoratedType) {
        return;
      }
      updateResolveStrictness(type, source);

      // A record type sourced from a named element adds that element's static namespace, then the
      // base object type, and marks the type as processed.
      if (type instanceof JSRecordType) {
        final JSTypeSource typeSource = type.getSource();
        PsiElement sourceElement = typeSource.getSourceElement();
        if (sourceElement instanceof JSDocComment) {
          sourceElement = JSStubBasedPsiTreeUtil.findAssociatedElement(((JSDocComment)sourceElement));
        }
        if (sourceElement instanceof JSQualifiedNamedElement) {
          final JSQualifiedNameImpl qName = JSQualifiedNameImpl.fromQualifiedNamedElement((JSQualifiedNamedElement)sourceElement);
          myTypeInfo.addType(
            JSNamedTypeFactory.createNamespace(qName, JSContext.STATIC, sourceElement, false), true);
        }

        // we should implement a hierarchy for exclusion b/coz record type
        // may hold extra properties but not required class members
        myTypeInfo.addBaseObjectType();
        myTypeInfo.setTypeWasProcessed();

        if (myContext instanceof JSReferenceExpression) {
          final JSExpression qualifier = ((JSReferenceExpression)myContext).getQualifier();
          // For contexts like Lib.x with a core library source, the qualifier's own namespace is
          // added as the top of the hierarchy.
          if (qualifier instanceof JSReferenceExpression && isTopLevelJSCoreLibraryElement(typeSource.getSourceElement())) {
            // todo check element type
            addReferenceNamespace(((JSReferenceExpression)qualifier), true);
          }
        }
      } else if (type instanceof JSExtendingTypeImpl) {
        // The wrapped type is processed first; the parent type's namespace, if any, is then added
        // with its supertypes as a mixin.
        process(((JSExtendingTypeImpl)type).getType(), context, source);

        // evaluate possible mixins
        JSNamespace mixedType = JSTypeUtils.getNamespaceMatchingType(((JSExtendingTypeImpl)type).getParentType(), false);

        if (mixedType != null) {
          myTypeInfo.addNamespace(mixedType, false);
          addSupers(mixedType);
        }
      }

      applyTypeToState(type, source);

      // Any-types and generic parameters have no namespace to add.
      if (type instanceof JSAnyType || type instanceof JSGenericParameterImpl) {
        return;
      }
      final JSNamespace namespace = JSTypeUtils.getNamespaceMatchingType(type, isMakeAddedNamespaceStrict());

      if (namespace == null) {
        return;
      }

      addTypeHierarchy(namespace);
      tryAddFunctionType(type, source);
    }

    /**
     * Hook controlling the strictness of namespaces derived from types; false by default.
     */
    protected boolean isMakeAddedNamespaceStrict() {
      return false;
    }

    /**
     * An any-type marks the context as unknown.
     */
    protected void applyTypeToState(final JSType type, final PsiElement source) {
      if (type instanceof JSAnyType) {
        setUnknownElement(myContext);
      }
    }

    /**
     * Complete-only matching is set for strict TypeScript sources, or for explicitly typed
     * candidates unless a non-TypeScript context resolves to a top-level core library element;
     * other TypeScript-sourced types call the partial-results hook.
     */
    private void updateResolveStrictness(@NotNull final JSType type, @Nullable final PsiElement source) {
      final JSTypeSource typeSource = type.getSource();
      if (typescript && typeSource.isStrict() ||
          isStrictTypingPossible(source, type) &&
          (typescript || !isTopLevelJSCoreLibraryElement(typeSource.getSourceElement()))
      ) {
        setAddOnlyCompleteMatches();
      }
      else if (typeSource.isTypeScript()) {
        allowPartialResults();
      }
    }

    /**
     * Shadows the enclosing processor's allowPartialResults for calls made inside this class, so
     * those calls add no INCOMPLETE_MATCH sign unless a subclass overrides this.
     */
    protected void allowPartialResults() {}
  }
}
