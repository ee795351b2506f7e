package com.intellij.lang.javascript.psi.resolve;

import com.intellij.lang.ecmascript6.resolve.ES6PsiUtil;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.library.JSCorePredefinedLibrariesProvider;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSAssignmentExpression;
import com.intellij.lang.javascript.psi.JSBinaryExpression;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSDefinitionExpression;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSExecutionScope;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSExpressionStatement;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionExpression;
import com.intellij.lang.javascript.psi.JSFunctionItem;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterItem;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeDeclarationOwner;
import com.intellij.lang.javascript.psi.JSTypeEvaluationResult;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.JSTypeDeclaration;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptObjectType;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSPackageStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceListMember;
import com.intellij.lang.javascript.psi.ecmal4.XmlBackedJSClassFactory;
import com.intellij.lang.javascript.psi.ecmal4.impl.ActionScriptAttributeListImpl;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.search.JSClassSearch;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.UserDataCache;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.PsiPolyVariantReference;
import com.intellij.psi.PsiReference;
import com.intellij.psi.ResolveResult;
import com.intellij.psi.ResolveScopeProvider;
import com.intellij.psi.ResolveState;
import com.intellij.psi.impl.source.resolve.ResolveCache;
import com.intellij.psi.scope.PsiScopeProcessor;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.CachedValue;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.util.AbstractQuery;
import com.intellij.util.ProcessingContext;
import com.intellij.util.Processor;
import com.intellij.util.Query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The common steps of resolving JavaScript: the scopes and containers of declarations, walking
 * declarations up the tree, type contexts of references, types of expressions and elements,
 * packages and namespaces of ActionScript, arguments and their parameters.
 */
public final class JSResolveUtil {
  /**
   * The element a scratch file (a code fragment, a copy of a class being edited) resolves in.
   */
  public static final Key<PsiElement> contextKey = Key.create("JS.context");

  /**
   * The resolve scope of a module, computed once per module and kept up to date with the project
   * roots.
   */
  public static final ModuleScopeCache ourScopeCache = new ModuleScopeCache();

  /**
   * Orders resolve results: declarations of the project before those of libraries and predefined
   * files, explicit declarations before implicit ones, then by file and position.
   */
  public static final Comparator<PsiElement> RESOLVE_RESULT_ELEMENTS_COMPARATOR = Comparator
    .<PsiElement>comparingInt(element -> element instanceof JSImplicitElement ? 1 : 0)
    .thenComparingInt(element -> isFromPredefinedFile(element.getContainingFile()) ? 1 : 0)
    .thenComparing(element -> {
      // An element with no file or virtual file sorts under the empty path, ahead of every real
      // path. Ties are broken by text offset, so the order does not depend on the order of the
      // results.
      PsiFile file = element.getContainingFile();
      VirtualFile virtualFile = file != null ? file.getVirtualFile() : null;
      return virtualFile != null ? virtualFile.getPath() : "";
    })
    .thenComparingInt(PsiElement::getTextOffset);

  /**
   * The providers are read on each getResolveScope call, and only the
   * JSElementResolveScopeProvider ones are asked.
   */
  private static final ExtensionPointName<ResolveScopeProvider> RESOLVE_SCOPE_PROVIDERS =
    ExtensionPointName.create("com.intellij.resolveScopeProvider");

  /**
   * The match is by method name alone. Any call of a method with one of these names counts,
   * whatever its receiver.
   */
  private static final Set<String> EVENT_LISTENER_FUNCTIONS = Set.of(
    "addEventListener", "removeEventListener", "hasEventListener", "willTrigger", "attachEvent", "detachEvent");

  private JSResolveUtil() {
  }

  /**
   * A search scope in which elements local to a file may be found by their qualified names.
   */
  public interface AllowFileLocalSymbols {
  }

  /**
   * Visits the JavaScript files injected into a host.
   */
  public abstract static class JSInjectedFilesVisitor implements PsiLanguageInjectionHost.InjectedPsiVisitor {
    @Override
    public void visit(@NotNull PsiFile injectedPsi, @NotNull List<PsiLanguageInjectionHost.Shred> places) {
      // Injected files of other languages are ignored.
      if (injectedPsi instanceof JSFile) {
        process((JSFile)injectedPsi);
      }
    }

    protected abstract void process(JSFile file);
  }

  /**
   * An ActionScript generic type ("Vector.&lt;int&gt;"): the generic type and its element type.
   */
  public static final class GenericSignature {
    /**
     * The generic type, e.g. "Vector".
     */
    public final String elementType;
    /**
     * The type argument, e.g. "int".
     */
    public final String genericType;

    GenericSignature(@NotNull String elementType, @NotNull String genericType) {
      this.elementType = elementType;
      this.genericType = genericType;
    }
  }

  /**
   * Keeps the resolve scope of each module in the module's user data.
   */
  public static final class ModuleScopeCache extends UserDataCache<CachedValue<GlobalSearchScope>, Module, Object> {
    private static final Key<CachedValue<GlobalSearchScope>> KEY = Key.create("JS.module.resolve.scope");

    public CachedValue<GlobalSearchScope> get(@NotNull Module module, @Nullable Object parameter) {
      return get(KEY, module, parameter);
    }

    @Override
    protected CachedValue<GlobalSearchScope> compute(Module module, Object parameter) {
      // The value depends on MODIFICATION_COUNT, so it is computed again after any PSI change.
      return CachedValuesManager.getManager(module.getProject()).createCachedValue(
        () -> CachedValueProvider.Result.create(GlobalSearchScope.moduleWithLibrariesScope(module),
                                                PsiModificationTracker.MODIFICATION_COUNT), false);
    }
  }

  // ---------------------------------------------------------------- types

  @Nullable
  public static JSType getExpressionJSType(@Nullable JSExpression expression) {
    return getElementJSType(expression, false);
  }

  @Nullable
  public static JSType getElementJSType(@Nullable PsiElement element) {
    return getElementJSType(element, false);
  }

  /**
   * The type the evaluation of the element gives; contextual asks for the type the place of an
   * expression expects rather than its own type.
   */
  @Nullable
  public static JSType getElementJSType(@Nullable PsiElement element, boolean contextual) {
    if (element == null) return null;
    JSTypeEvaluationResult result = JSTypeEvaluator.getElementType(element, contextual);
    // A null result and an empty result both give null.
    if (result == null || result.isEmpty()) return null;
    JSSimpleTypeProcessor processor = new JSSimpleTypeProcessor(element);
    result.applyToProcessor(processor);
    return processor.getType();
  }

  /**
   * Whether a value of the actual type may be assigned to the expected type; an unknown type fits
   * anything.
   */
  public static boolean isAssignableJSType(@Nullable JSType expected, @Nullable JSType actual, @Nullable ProcessingContext context) {
    if (expected == null || actual == null) return true;
    return expected.isDirectlyAssignableType(actual, context);
  }

  /**
   * The class, interface or type a type name stands for at the context.
   */
  @Nullable
  public static PsiElement findType(@NotNull String typeName, @Nullable PsiElement context, boolean useImports) {
    // A null context or an empty name finds nothing, without a lookup.
    if (context == null || StringUtil.isEmpty(typeName)) return null;
    String name = typeName;
    // Only a name without a dot goes through the imports; a dotted name is taken as already
    // qualified. When the imports do not resolve it, the short name itself is looked up as a
    // qualified name.
    if (useImports && name.indexOf('.') < 0) {
      String resolved = JSImportHandlingUtil.resolveTypeName(name, context);
      if (resolved != null) name = resolved;
    }
    return JSClassResolver.getInstance().findClassByQName(name, context);
  }

  /**
   * The type a setter takes: the type of its parameter.
   */
  @Nullable
  public static JSType getTypeFromSetAccessor(@NotNull JSFunctionItem function) {
    JSParameterItem parameter = getParameterFromSetAccessor(function);
    return parameter != null ? parameter.getSimpleType() : null;
  }

  @Nullable
  public static JSParameterItem getParameterFromSetAccessor(@NotNull JSFunctionItem function) {
    if (!function.isSetProperty()) return null;
    JSParameterItem[] parameters = function.getParameterVariables();
    // A setter declared without parameters gives null.
    return parameters.length > 0 ? parameters[0] : null;
  }

  /**
   * The type name without its package ("a.b.C" gives "C"); for a generic type the type argument is
   * shortened too when withGenericArgument is set ("Vector.&lt;a.C&gt;" gives "Vector.&lt;C&gt;").
   */
  @NotNull
  public static String getShortTypeName(@NotNull String typeName, boolean withGenericArgument) {
    // For example, "a.Vector.<b.C>" gives "Vector.<C>" with withGenericArgument and "Vector.<b.C>"
    // without. The recursion shortens nested arguments too: "Vector.<Vector.<a.C>>" gives
    // "Vector.<Vector.<C>>".
    GenericSignature signature = extractGenericSignature(typeName);
    if (signature != null) {
      String argument = withGenericArgument ? getShortTypeName(signature.genericType, true) : signature.genericType;
      return StringUtil.getShortName(signature.elementType) + ".<" + argument + ">";
    }
    return StringUtil.getShortName(typeName);
  }

  /**
   * Whether the short name, resolved at the context, would not be the full name (it names another
   * type or none).
   */
  public static boolean shortReferenceIsAmbiguousOrUnequal(@NotNull String shortName, @NotNull PsiElement context,
                                                           @NotNull String fullName, boolean checkGenericArgument) {
    GenericSignature shortSignature = extractGenericSignature(shortName);
    GenericSignature fullSignature = extractGenericSignature(fullName);
    // When only one of the names is generic, the test falls through to the plain comparison below.
    if (shortSignature != null && fullSignature != null) {
      // The generic types are always compared, the arguments only when checkGenericArgument is
      // set. The nested arguments are then always checked, because the recursion passes true.
      if (shortReferenceIsAmbiguousOrUnequal(shortSignature.elementType, context, fullSignature.elementType, false)) return true;
      return checkGenericArgument &&
             shortReferenceIsAmbiguousOrUnequal(shortSignature.genericType, context, fullSignature.genericType, true);
    }
    // Equal names never need a resolve. A short name that resolves to nothing counts as unequal.
    if (shortName.equals(fullName)) return false;
    String resolved = JSImportHandlingUtil.resolveTypeName(shortName, context);
    return resolved == null || !resolved.equals(fullName);
  }

  /**
   * Splits an ActionScript generic type ("Vector.&lt;T&gt;"); null for other types.
   */
  @Nullable
  public static GenericSignature extractGenericSignature(@Nullable String typeText) {
    if (typeText == null) return null;
    int start = typeText.indexOf(".<");
    // indexOf finds the first ".<", so "Vector.<Vector.<int>>" splits into "Vector" and
    // "Vector.<int>". A start of 0 is rejected: there is no type before the ".<".
    if (start <= 0 || !typeText.endsWith(">")) return null;
    String argument = typeText.substring(start + 2, typeText.length() - 1).trim();
    // The argument is trimmed, so "Vector.< int >" gives "int", and "Vector.<>" gives null.
    if (argument.isEmpty()) return null;
    return new GenericSignature(typeText.substring(0, start), argument);
  }

  // ---------------------------------------------------------------- containers and contexts

  /**
   * The container of a declaration: the class of a member, the package or file of a top-level
   * declaration (the class backing an MXML file for its script), the statement of a variable
   * skipped.
   */
  @Nullable
  public static PsiElement findParent(@NotNull PsiElement element) {
    PsiElement parent = element.getParent();
    // A variable's statement is skipped so that the container is what holds the statement.
    if (element instanceof JSVariable && parent instanceof JSVarStatement) {
      parent = parent.getParent();
    }
    // An interface member's parent is the object type of the interface body; the interface takes
    // its place.
    if (parent instanceof TypeScriptObjectType && parent.getParent() instanceof TypeScriptInterface) {
      parent = parent.getParent();
    }
    // A file injected into MXML is replaced by its class; any other file is returned as it is.
    if (parent instanceof JSFile) {
      JSClass xmlBackedClass = getXmlBackedClass((JSFile)parent);
      if (xmlBackedClass != null) return xmlBackedClass;
    }
    return parent;
  }

  /**
   * The class the element is in; forThis stops at a function that has its own this (a function
   * expression that is not a member), since its this is not the class.
   */
  @Nullable
  public static JSClass getClassOfContext(@Nullable PsiElement element) {
    return getClassOfContext(element, false);
  }

  @Nullable
  public static JSClass getClassOfContext(@Nullable PsiElement element, boolean forThis) {
    for (PsiElement current = element; current != null; current = current.getParent()) {
      if (current instanceof JSClass) return (JSClass)current;
      // The starting element is never the stop, so a walk that starts at a function expression
      // still looks outward. An arrow function, a function directly in a class and a member
      // function all keep the class's this; any other function expression ends the walk with null.
      if (forThis && current instanceof JSFunctionExpression && current != element && !JSPsiImplUtils.isArrowFunction((JSFunction)current) &&
          !(current.getParent() instanceof JSClass) && JSUtils.getMemberContainingClass(current) == null) {
        return null;
      }
      // The walk ends at the first file: the MXML class for an injected script, null otherwise.
      if (current instanceof JSFile) {
        return getXmlBackedClass((JSFile)current);
      }
    }
    return null;
  }

  /**
   * Whether the context is in a static member of its class.
   */
  public static boolean calculateStaticFromContext(@Nullable PsiElement context) {
    // The walk stops at the class or the file, and the first member met on the way decides.
    for (PsiElement current = context; current != null && !(current instanceof JSClass) && !(current instanceof PsiFile);
         current = current.getParent()) {
      if (current instanceof JSAttributeListOwner && JSUtils.getMemberContainingClass(current) != null) {
        // An arrow function is passed over so the member around it decides.
        if (current instanceof JSFunction && JSPsiImplUtils.isArrowFunction((JSFunction)current)) continue;
        return JSPsiImplUtils.hasModifier((JSAttributeListOwner)current, JSAttributeList.ModifierType.STATIC);
      }
      // A field declared by a var statement directly in a class takes its static modifier from the
      // statement's attribute list.
      if (current instanceof JSVarStatement && current.getParent() instanceof JSClass) {
        return JSPsiImplUtils.hasModifier(((JSVarStatement)current).getAttributeList(), JSAttributeList.ModifierType.STATIC);
      }
    }
    return false;
  }

  /**
   * Whether the function this is taken from declares a "this" parameter (TypeScript).
   */
  public static boolean ownerHasExplicitThisParameter(@Nullable PsiElement element) {
    // The function is looked up through lambdas, since an arrow function takes this from the
    // function around it.
    JSFunction function = JSPsiImplUtils.getParentFunctionThroughLambdas(element);
    if (function == null) return false;
    for (JSParameter parameter : function.getParameterVariables()) {
      if ("this".equals(parameter.getName())) return true;
    }
    return false;
  }

  /**
   * The element a scratch file resolves in: the one it was given, or the context of the file
   * (the host of an injected fragment).
   */
  @Nullable
  public static PsiElement getContext(@Nullable PsiElement element) {
    if (element == null) return null;
    PsiFile file = element instanceof PsiFile ? (PsiFile)element : element.getContainingFile();
    if (file == null) return null;
    // The file's own contextKey wins, then the key on its original file, for a copy that carries
    // the key only on the original. After those comes the file's PSI context (the injection host).
    PsiElement context = file.getUserData(contextKey);
    if (context != null) return context;
    PsiFile original = file.getOriginalFile();
    if (original != file) {
      context = original.getUserData(contextKey);
      if (context != null) return context;
    }
    return file.getContext();
  }

  /**
   * The class an MXML file defines, for the script injected into it.
   */
  @Nullable
  public static JSClass getXmlBackedClass(@NotNull JSFile file) {
    // The class belongs to the XML host file, for any JS file injected into it. A file with no
    // context gives null.
    PsiElement context = file.getContext();
    PsiFile hostFile = context != null ? context.getContainingFile() : null;
    if (hostFile instanceof XmlFile) {
      PsiElement xmlBackedClass = XmlBackedJSClassFactory.getXmlBackedClass((XmlFile)hostFile);
      return xmlBackedClass instanceof JSClass ? (JSClass)xmlBackedClass : null;
    }
    return null;
  }

  @Nullable
  public static JSClass findParentClass(@NotNull JSFile file) {
    return getXmlBackedClass(file);
  }

  /**
   * The element standing for a class when the context is (the script of) an MXML file: the class
   * of the file; otherwise the context.
   */
  @Nullable
  public static PsiElement getClassReferenceForXmlFromContext(@Nullable PsiElement context) {
    if (context instanceof JSFile) {
      JSClass xmlBackedClass = getXmlBackedClass((JSFile)context);
      if (xmlBackedClass != null) return xmlBackedClass;
    }
    return context;
  }

  /**
   * The class name an MXML tag stands for (the tag name), for a context in an MXML file.
   */
  @Nullable
  public static String getTypeFromTagNameInMxml(@Nullable PsiElement context) {
    if (!(context instanceof XmlTag)) return null;
    PsiFile file = context.getContainingFile();
    // Only a tag in an XML file that defines a class gives a name. The local name drops the
    // prefix, so "mx:Button" gives "Button".
    if (!(file instanceof XmlFile) || XmlBackedJSClassFactory.getXmlBackedClass((XmlFile)file) == null) return null;
    return ((XmlTag)context).getLocalName();
  }

  /**
   * The statements and declarations a scope holds (a file, a package, a function body, a module).
   */
  @NotNull
  public static JSSourceElement[] getSourceElements(@Nullable PsiElement scope) {
    if (scope instanceof JSFile) return ((JSFile)scope).getStatements();
    if (scope instanceof JSPackageStatement) return ((JSPackageStatement)scope).getStatements();
    PsiElement container = scope;
    // A function gives the statements of its body, and one without a body gives an empty array.
    // Other scopes give their own block, their first child block, or their own direct children
    // when there is no block. Nested statements are never included.
    if (scope instanceof JSFunction) container = ((JSFunction)scope).getBlock();
    if (container == null) return JSSourceElement.EMPTY_ARRAY;
    JSBlockStatement block = container instanceof JSBlockStatement ? (JSBlockStatement)container
                                                                   : PsiTreeUtil.getChildOfType(container, JSBlockStatement.class);
    PsiElement holder = block != null ? block : container;
    List<JSSourceElement> result = new ArrayList<>();
    for (PsiElement child = holder.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof JSSourceElement) result.add((JSSourceElement)child);
    }
    return result.toArray(JSSourceElement.EMPTY_ARRAY);
  }

  /**
   * The children of the given types, from the stub when there is one.
   */
  @NotNull
  public static PsiElement[] getStubbedChildren(@Nullable PsiElement context, @NotNull TokenSet types) {
    if (context instanceof JSElement) return JSStubBasedPsiTreeUtil.getChildrenByType((JSElement)context, types);
    // An element without an AST node gives nothing; the loop below reads AST children, not stubs.
    if (context == null || context.getNode() == null) return PsiElement.EMPTY_ARRAY;
    List<PsiElement> result = new ArrayList<>();
    for (PsiElement child = context.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child.getNode() != null && types.contains(child.getNode().getElementType())) result.add(child);
    }
    return result.toArray(PsiElement.EMPTY_ARRAY);
  }

  /**
   * The elements a CommonJS module exports as a whole: what is assigned to module.exports (or
   * exports), the declaration of the file when a name is assigned.
   */
  @NotNull
  public static Collection<PsiElement> getExportedElements(@NotNull JSFile file) {
    // Only top-level expression statements are read. The linked set keeps statement order and
    // drops a second export of the same declaration.
    Set<PsiElement> result = new LinkedHashSet<>();
    for (JSSourceElement statement : file.getStatements()) {
      if (!(statement instanceof JSExpressionStatement)) continue;
      JSExpression expression = ((JSExpressionStatement)statement).getExpression();
      if (!(expression instanceof JSAssignmentExpression)) continue;
      JSExpression left = ((JSAssignmentExpression)expression).getLOperand();
      if (left instanceof JSDefinitionExpression) left = ((JSDefinitionExpression)left).getExpression();
      // Only assignments to an export reference count (module.exports or exports, as
      // isExportReference decides).
      if (!(left instanceof JSReferenceExpression) || !JSSymbolUtil.isExportReference((JSReferenceExpression)left)) continue;
      JSExpression value = JSPsiImplUtils.getRightmostOperand(((JSAssignmentExpression)expression).getLOperand());
      // When getRightmostOperand gives nothing, the right side of the assignment is the exported
      // value.
      if (value == null) value = ((JSAssignmentExpression)expression).getROperand();
      // An unqualified name is replaced by its local declaration: "module.exports = Foo" gives the
      // Foo declared in the file. A name that does not resolve locally is added as the reference
      // itself.
      if (value instanceof JSReferenceExpression && ((JSReferenceExpression)value).getQualifier() == null) {
        String name = ((JSReferenceExpression)value).getReferenceName();
        PsiElement declaration = name != null ? JSStubBasedPsiTreeUtil.resolveLocally(name, value) : null;
        if (declaration != null) {
          result.add(declaration);
          continue;
        }
      }
      if (value != null) result.add(value);
    }
    return result;
  }

  // ---------------------------------------------------------------- resolving

  /**
   * The resolve scope of the element's place.
   */
  @NotNull
  public static GlobalSearchScope getResolveScope(@NotNull PsiElement element) {
    // An injected file takes the resolve scope of the place it is injected in.
    if (element instanceof PsiFile && element.getContext() != null) element = element.getContext();
    // The first provider that gives a scope wins, in extension list order; the element's own scope
    // comes only after all of them.
    for (ResolveScopeProvider provider : RESOLVE_SCOPE_PROVIDERS.getExtensionList()) {
      if (provider instanceof JSElementResolveScopeProvider) {
        GlobalSearchScope scope = ((JSElementResolveScopeProvider)provider).getElementResolveScope(element);
        if (scope != null) return scope;
      }
    }
    return element.getResolveScope();
  }

  /**
   * Resolves a reference through the resolve cache of the project of the file.
   */
  @NotNull
  public static <T extends PsiPolyVariantReference> ResolveResult[] resolve(@Nullable PsiFile file,
                                                                            @NotNull T reference,
                                                                            @NotNull ResolveCache.PolyVariantResolver<T> resolver,
                                                                            boolean incompleteCode) {
    if (file == null) return ResolveResult.EMPTY_ARRAY;
    // A null file gives no results and no resolve. True asks the cache to guard against resolving
    // the same reference recursively.
    return ResolveCache.getInstance(file.getProject()).resolveWithCaching(reference, resolver, true, incompleteCode);
  }

  /**
   * Offers the declarations of each scope from the element up to the file (and the context of the
   * file) to the processor, until it stops or the terminating scope has been processed.
   */
  public static boolean treeWalkUp(@NotNull PsiScopeProcessor processor, @Nullable PsiElement element, @Nullable PsiElement lastParent,
                                   @NotNull PsiElement place) {
    return treeWalkUp(processor, element, lastParent, place, null);
  }

  public static boolean treeWalkUp(@NotNull PsiScopeProcessor processor, @Nullable PsiElement element, @Nullable PsiElement lastParent,
                                   @NotNull PsiElement place, @Nullable PsiElement terminatingScope) {
    PsiElement current = element;
    PsiElement previous = lastParent;
    ResolveState state = ResolveState.initial();
    while (current != null) {
      boolean proceed;
      // A block that is not a function body is handled here. Its var statements, functions,
      // classes and named elements are offered, with no hoisting from nested statements. A
      // function body is left to its own processDeclarations.
      if (current instanceof JSBlockStatement && !(current.getParent() instanceof JSFunction)) {
        proceed = processChildDeclarations(current, processor, state, previous, place, false);
      }
      else {
        proceed = current.processDeclarations(processor, state, previous, place);
      }
      if (!proceed) return false;
      // The terminating scope is processed before the walk ends, and reaching it gives true.
      if (current == terminatingScope) return true;
      previous = current;
      // From a file the walk goes to its context and previous is reset to null, since the context
      // scope was not reached through a child.
      if (current instanceof PsiFile) {
        PsiElement context = getContext(current);
        current = context;
        previous = null;
      }
      else {
        // The walk follows getContext rather than getParent, so an element with a context
        // continues there.
        current = current.getContext();
      }
    }
    return true;
  }

  /**
   * Offers the declarations a scope holds to the processor: the parameters and body of a function
   * (var and function declarations of nested blocks included), the variables of a statement, the
   * properties of an object literal.
   */
  public static boolean processDeclarationsInScope(@NotNull JSElement scope, @NotNull PsiScopeProcessor processor,
                                                   @NotNull ResolveState state, @Nullable PsiElement lastParent,
                                                   @NotNull PsiElement place) {
    if (scope instanceof JSFunction) {
      JSBlockStatement block = ((JSFunction)scope).getBlock();
      // A function without a body offers nothing. Nested statements of the body are searched for
      // hoisted vars.
      return block == null || processChildDeclarations(block, processor, state, lastParent, place, true);
    }
    if (scope instanceof JSVarStatement) {
      for (JSVariable variable : ((JSVarStatement)scope).getVariables()) {
        // The variables of a statement get lastParent; child declarations in
        // processChildDeclarations get null.
        if (!variable.processDeclarations(processor, state, lastParent, place)) return false;
      }
      return true;
    }
    return processChildDeclarations(scope, processor, state, lastParent, place, false);
  }

  private static boolean processChildDeclarations(@NotNull PsiElement container, @NotNull PsiScopeProcessor processor,
                                                  @NotNull ResolveState state, @Nullable PsiElement lastParent,
                                                  @NotNull PsiElement place, boolean hoisted) {
    // Declarations are offered in source order, and lastParent does not limit them, so
    // declarations after the place are offered too. Functions and classes are offered themselves;
    // their bodies are not entered.
    for (PsiElement child = container.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof JSVarStatement) {
        for (JSVariable variable : ((JSVarStatement)child).getVariables()) {
          if (!variable.processDeclarations(processor, state, null, place)) return false;
        }
      }
      else if (child instanceof JSFunction || child instanceof JSClass || child instanceof JSNamedElement) {
        if (!child.processDeclarations(processor, state, null, place)) return false;
      }
      else if (hoisted && child instanceof JSStatement && !(child instanceof JSExpressionStatement)) {
        if (!processHoistedDeclarations(child, processor, state, place)) return false;
      }
    }
    return true;
  }

  /**
   * The var declarations (not block-scoped) of nested statements of a function body.
   */
  private static boolean processHoistedDeclarations(@NotNull PsiElement statement, @NotNull PsiScopeProcessor processor,
                                                    @NotNull ResolveState state, @NotNull PsiElement place) {
    for (PsiElement child = statement.getFirstChild(); child != null; child = child.getNextSibling()) {
      // Nested functions and classes are skipped: their vars belong to them.
      if (child instanceof JSFunction || child instanceof JSClass) continue;
      if (child instanceof JSVarStatement) {
        for (JSVariable variable : ((JSVarStatement)child).getVariables()) {
          // Block-scoped variables (let, const) stay in their block and are not hoisted.
          if (!variable.hasBlockScope() && !variable.processDeclarations(processor, state, null, place)) return false;
        }
      }
      else if (child instanceof JSStatement || child instanceof JSBlockStatement) {
        if (!processHoistedDeclarations(child, processor, state, place)) return false;
      }
    }
    return true;
  }

  /**
   * Offers the members of the interfaces the class implements (through the class hierarchy) to
   * the processor.
   */
  public static boolean processInterfaceMembers(@NotNull JSClass jsClass, @NotNull PsiScopeProcessor processor) {
    // With lastParent and place both set to the class, the class's own processDeclarations decides
    // what is offered.
    return jsClass.processDeclarations(processor, ResolveState.initial(), jsClass, jsClass);
  }

  /**
   * Gives the handler, class by class up the hierarchy of the context class (or of the type with
   * the name), the members with the name of the member; onlyFunctions leaves out other members.
   */
  public static boolean iterateType(@NotNull JSPsiElementBase member, @NotNull PsiElement context, @Nullable String typeName,
                                    @NotNull JSOverrideHandler handler, boolean onlyFunctions) {
    String name = member.getName();
    // A member without a name, or a context with no class to start from, processes nothing and
    // gives true.
    if (name == null) return true;
    // A context that is a class wins over the type name.
    JSClass jsClass = context instanceof JSClass ? (JSClass)context : null;
    if (jsClass == null && typeName != null) {
      PsiElement found = JSClassResolver.getInstance().findClassByQName(typeName, context);
      jsClass = found instanceof JSClass ? (JSClass)found : null;
    }
    if (jsClass == null) return true;
    // A member without an attribute list has a null namespace.
    String namespace = member instanceof JSAttributeListOwner ? getNamespaceValue(((JSAttributeListOwner)member).getAttributeList()) : null;
    return JSInheritanceUtil.processOverrides(jsClass, handler, name, namespace, member, onlyFunctions);
  }

  /**
   * The members with the name of the member in the classes that inherit from its class.
   */
  @NotNull
  public static Query<JSPsiElementBase> findOverridingFunctionsByNamespaces(@NotNull JSPsiElementBase member) {
    return new AbstractQuery<JSPsiElementBase>() {
      @Override
      protected boolean processResults(@NotNull Processor<? super JSPsiElementBase> consumer) {
        String name = member.getName();
        JSClass jsClass = JSUtils.getMemberContainingClass(member);
        if (name == null || jsClass == null) return true;
        // Each inheritor gives at most one element, and a function with the name wins over a
        // field. When the function found is the member itself, the field is looked up. A false
        // from the consumer stops the search.
        return JSClassSearch.searchClassInheritors(jsClass, true).forEach(inheritor -> {
          JSFunction function = inheritor.findFunctionByName(name);
          if (function != null && function != member) return consumer.process(function);
          JSPsiElementBase field = inheritor.findFieldByName(name);
          return field == null || field == member || consumer.process(field);
        });
      }
    };
  }

  /**
   * A declaration of the qualified name in the file of the context (a class, function or
   * variable, top-level or in a package).
   */
  @Nullable
  public static JSNamedElement findFileLocalElement(@NotNull String qualifiedName, @NotNull PsiElement context) {
    PsiFile file = context.getContainingFile();
    if (!(file instanceof JSFile)) return null;
    for (JSSourceElement statement : ((JSFile)file).getStatements()) {
      // Only top-level statements and the direct statements of package statements are read, and
      // the first match in file order wins. Qualified names are compared, so "a.b.C" matches class
      // C in package a.b.
      JSNamedElement found = findLocalDeclaration(statement, qualifiedName);
      if (found != null) return found;
      if (statement instanceof JSPackageStatement) {
        for (JSSourceElement inner : ((JSPackageStatement)statement).getStatements()) {
          found = findLocalDeclaration(inner, qualifiedName);
          if (found != null) return found;
        }
      }
    }
    return null;
  }

  @Nullable
  private static JSNamedElement findLocalDeclaration(@NotNull JSSourceElement statement, @NotNull String qualifiedName) {
    if (statement instanceof JSVarStatement) {
      for (JSVariable variable : ((JSVarStatement)statement).getVariables()) {
        if (qualifiedName.equals(variable.getQualifiedName())) return variable;
      }
      return null;
    }
    if (statement instanceof JSQualifiedNamedElement && statement instanceof JSNamedElement &&
        qualifiedName.equals(((JSQualifiedNamedElement)statement).getQualifiedName())) {
      return (JSNamedElement)statement;
    }
    return null;
  }

  /**
   * The declarations with the name that the scope itself holds.
   */
  @NotNull
  public static Collection<JSElement> findNamedElementsInScope(@NotNull String name, @NotNull JSElement scope) {
    List<JSElement> result = new ArrayList<>();
    // The processor never stops the walk, so every matching declaration is collected.
    PsiScopeProcessor processor = (element, state) -> {
      if (element instanceof JSElement && element instanceof JSNamedElement && name.equals(((JSNamedElement)element).getName())) {
        result.add((JSElement)element);
      }
      return true;
    };
    // the properties of an object literal answer a lookup from one of its properties
    JSElement place = scope instanceof JSObjectLiteralExpression ? ((JSObjectLiteralExpression)scope).getFirstProperty() : null;
    processDeclarationsInScope(scope, processor, ResolveState.initial(), null, place != null ? place : scope);
    return result;
  }

  /**
   * Processes the elements declared in the other JavaScript fragments injected into the host file
   * of an injected file (the other script blocks of the same page).
   */
  public static boolean tryProcessAllElementsInInjectedContext(@NotNull PsiFile file, @NotNull Processor<JSPsiElementBase> processor) {
    InjectedLanguageManager manager = InjectedLanguageManager.getInstance(file.getProject());
    PsiFile hostFile = manager.getTopLevelFile(file);
    // A file that is not injected is its own top-level file; nothing is processed and the result
    // is true.
    if (hostFile == null || hostFile == file) return true;
    Set<PsiFile> visited = new LinkedHashSet<>();
    // The flag is an array so the visitor's anonymous class can set it.
    boolean[] proceed = {true};
    for (PsiLanguageInjectionHost host : PsiTreeUtil.findChildrenOfType(hostFile, PsiLanguageInjectionHost.class)) {
      manager.enumerateEx(host, hostFile, false, new JSInjectedFilesVisitor() {
        @Override
        protected void process(JSFile jsFile) {
          // Each injected file is processed once and the given file is skipped. After a stop, the
          // remaining visits return at once.
          if (!proceed[0] || jsFile == file || !visited.add(jsFile)) return;
          for (JSSourceElement statement : jsFile.getStatements()) {
            if (!processTopLevelDeclaration(statement, processor)) {
              proceed[0] = false;
              return;
            }
          }
        }
      });
      if (!proceed[0]) return false;
    }
    return true;
  }

  private static boolean processTopLevelDeclaration(@NotNull JSSourceElement statement, @NotNull Processor<JSPsiElementBase> processor) {
    if (statement instanceof JSVarStatement) {
      for (JSVariable variable : ((JSVarStatement)statement).getVariables()) {
        if (!processor.process(variable)) return false;
      }
      return true;
    }
    // Statements that are not JSPsiElementBase, such as expression statements, are passed over.
    return !(statement instanceof JSPsiElementBase) || processor.process((JSPsiElementBase)statement);
  }

  /**
   * For a reference in the script of an MXML file, gives the processor the members with its name of
   * the class the file defines (the components with ids among them).
   */
  public static void tryProcessXmlFileImplicitElements(@NotNull JSReferenceExpression reference, @NotNull WalkUpResolveProcessor processor) {
    PsiFile file = reference.getContainingFile();
    String name = reference.getReferenceName();
    // Only an unqualified reference in a script injected into MXML is handled.
    if (!(file instanceof JSFile) || reference.getQualifier() != null || name == null) return;
    JSClass xmlBackedClass = getXmlBackedClass((JSFile)file);
    if (xmlBackedClass == null) return;
    JSPsiElementBase field = xmlBackedClass.findFieldByName(name);
    // A field and a function with the same name are both given; the result of doQualifiedCheck is
    // not consulted.
    if (field != null) processor.doQualifiedCheck(field);
    JSFunction function = xmlBackedClass.findFunctionByName(name);
    if (function != null) processor.doQualifiedCheck(function);
  }

  /**
   * The qualifier of a reference as resolving sees it.
   */
  @Nullable
  public static JSExpression getRealRefExprQualifier(@NotNull JSReferenceExpression reference) {
    return reference.getQualifier();
  }

  /**
   * The qualifier of the name an unqualified reference was imported by ("a.b" for an import of
   * "a.b.C").
   */
  @Nullable
  public static JSExpression getRealRefExprQualifierFromResult(@NotNull JSReferenceExpression reference,
                                                               @NotNull JSImportedElementResolveResult result) {
    // A name without a dot has no qualifier and gives null. For "a.b.C" the text is parsed next to
    // the reference, and its qualifier "a.b" is returned as a new expression on each call.
    if (result.qualifiedName == null || result.qualifiedName.indexOf('.') < 0) return null;
    JSExpression expression = JSPsiElementFactory.createJSExpression(result.qualifiedName, reference);
    return expression instanceof JSReferenceExpression ? ((JSReferenceExpression)expression).getQualifier() : null;
  }

  /**
   * The namespace a qualifier stands for; the global namespace without a qualifier.
   */
  @NotNull
  public static JSNamespace buildNamespaceForQualifier(@Nullable JSExpression qualifier) {
    JSNamespace namespace = qualifier instanceof JSReferenceExpression
                            ? JSSymbolUtil.createNamespaceFromReferenceExpression((JSReferenceExpression)qualifier, JSContext.STATIC, false)
                            : JSSymbolUtil.evaluateNamespaceLocally(qualifier);
    // When neither lookup gives a namespace, a static one with no qualified name is made for the
    // qualifier.
    return namespace != null ? namespace : JSNamedTypeFactory.createNamespace(null, JSContext.STATIC, qualifier);
  }

  /**
   * The qualified name of the type whose hierarchy holds the member: its class, or the namespace
   * it is declared on; for a top-level declaration its own qualified name.
   */
  @Nullable
  public static String getQNameToStartHierarchySearch(@Nullable PsiElement element) {
    // An element that is not JSPsiElementBase is replaced by the function around it.
    PsiElement member = element instanceof JSPsiElementBase ? element : PsiTreeUtil.getParentOfType(element, JSFunction.class);
    if (!(member instanceof JSPsiElementBase)) return null;
    JSClass jsClass = JSUtils.getMemberContainingClass(member);
    if (jsClass != null) return jsClass.getQualifiedName();
    JSNamespace namespace = ((JSPsiElementBase)member).getJSNamespace();
    // An empty, exports or global namespace is not used; the member's own qualified name is
    // returned then.
    if (namespace.getQualifiedName() != null && !namespace.getQualifiedName().getQualifiedName().isEmpty() &&
        !JSSymbolUtil.isExportsOrGlobalNamespace(namespace.getQualifiedName())) {
      return namespace.getQualifiedName().getQualifiedName();
    }
    return ((JSPsiElementBase)member).getQualifiedName();
  }

  // ---------------------------------------------------------------- references

  /**
   * Whether the reference is the name of its own declaration (the qualified name of an
   * ActionScript class or function, of a package), not a use.
   */
  public static boolean isSelfReference(@Nullable PsiElement element) {
    return element != null && isSelfReference(element.getParent(), element);
  }

  public static boolean isSelfReference(@Nullable PsiElement parent, @Nullable PsiElement element) {
    if (!(parent instanceof JSNamedElement) || element == null) return false;
    PsiElement nameIdentifier = ((JSNamedElement)parent).getNameIdentifier();
    return nameIdentifier == element;
  }

  /**
   * Whether the element a reference resolves to is the definition made by the reference itself
   * ("a.b = 1" resolving to its own left side).
   */
  public static boolean isSameReference(@NotNull JSReferenceExpression reference, @Nullable PsiElement element) {
    if (element == null) return false;
    if (element == reference) return true;
    return element instanceof JSDefinitionExpression && ((JSDefinitionExpression)element).getExpression() == reference;
  }

  /**
   * Whether a reference resolves only to the place it is written in (a property or definition made
   * by the reference, or a variable in whose own initializer it stands), so it finds nothing else.
   * A function or class used in its own body is a genuine resolve.
   */
  public static boolean isDummyResolve(@NotNull PsiPolyVariantReference reference) {
    ResolveResult[] results = reference.multiResolve(false);
    // No results is not a dummy resolve: an unresolved reference is reported as unresolved.
    if (results.length == 0) return false;
    PsiElement own = reference.getElement();
    for (ResolveResult result : results) {
      PsiElement element = result.getElement();
      if (element == null) continue;
      // && binds before ||: an ancestor counts only when it is not a function or class. For "var x
      // = x + 1", the x on the right resolving to the variable counts as self.
      boolean self = element == own || PsiTreeUtil.isAncestor(element, own, false) && !(element instanceof JSFunction || element instanceof JSClass) ||
                     own instanceof JSReferenceExpression && isSameReference((JSReferenceExpression)own, element);
      // One genuine result makes the whole resolve genuine. Null elements are skipped, so results
      // that are all null give true.
      if (!self) return false;
    }
    return true;
  }

  /**
   * Whether a reference resolves for sure: to valid results only.
   */
  public static boolean isResolveStrict(@NotNull PsiReference reference) {
    if (reference instanceof PsiPolyVariantReference) {
      return isResolveStrict(reference.getElement(), ((PsiPolyVariantReference)reference).multiResolve(false));
    }
    // With a single-variant reference, any non-null resolve counts as strict.
    return reference.resolve() != null;
  }

  public static boolean isResolveStrict(@Nullable PsiElement expression, @NotNull ResolveResult[] results) {
    // Empty results are not strict, and a single invalid result makes the whole set not strict.
    if (results.length == 0) return false;
    for (ResolveResult result : results) {
      if (!result.isValidResult()) return false;
    }
    return true;
  }

  /**
   * Whether the results are declarations of one name merged by TypeScript (interfaces, modules,
   * functions and classes declared in several places).
   */
  public static boolean isTypeScriptDeclarationMerging(@NotNull ResolveResult[] results) {
    // A single result merges nothing.
    if (results.length < 2) return false;
    String qualifiedName = null;
    for (ResolveResult result : results) {
      PsiElement element = result.getElement();
      if (!(element instanceof JSQualifiedNamedElement) || !DialectDetector.isTypeScript(element)) return false;
      String name = ((JSQualifiedNamedElement)element).getQualifiedName();
      // Only the qualified names are compared, not the kinds of the declarations.
      if (name == null) return false;
      if (qualifiedName == null) qualifiedName = name;
      else if (!qualifiedName.equals(name)) return false;
    }
    return true;
  }

  /**
   * The topmost reference of a qualified chain that the element starts ("a" in "a.b.c" gives
   * "a.b.c").
   */
  @NotNull
  public static PsiElement getTopReferenceExpression(@NotNull PsiElement element) {
    PsiElement current = element;
    PsiElement parent = current.getParent();
    // The climb goes on only while the element is the qualifier of its parent. From "a" in "a.b.c"
    // it climbs to "a.b" and then to "a.b.c"; from an element that is no qualifier it stops at
    // once.
    while (parent instanceof JSReferenceExpression && ((JSReferenceExpression)parent).getQualifier() == current) {
      current = parent;
      parent = parent.getParent();
    }
    return current;
  }

  /**
   * The element itself when it is no reference, else the parent of the topmost reference of the
   * chain it is in: the resolvers pass a reference's parent ("a.b" for "a", the class for its
   * name), which is then the parent of the chain or the declaration that the reference names.
   */
  @Nullable
  public static PsiElement getTopReferenceParent(@NotNull PsiElement element) {
    return element instanceof JSReferenceExpression ? getTopReferenceExpression(element).getParent() : element;
  }

  /**
   * Whether the reference (the chain it is in) is used as a type only: a type annotation, a
   * TypeScript type, an extends or implements list.
   */
  public static boolean isExprInStrictTypeContext(@NotNull JSReferenceExpression reference) {
    PsiElement top = getTopReferenceExpression(reference);
    PsiElement parent = top.getParent();
    if (parent instanceof JSTypeDeclaration) return true;
    if (parent instanceof JSReferenceListMember || parent instanceof JSReferenceList) return true;
    // Only the type element of the owner counts, so a reference in a variable's initializer is not
    // a type context.
    if (parent instanceof JSTypeDeclarationOwner && ((JSTypeDeclarationOwner)parent).getTypeElement() == top) return true;
    return parent instanceof JSFunction && ((JSFunction)parent).getReturnTypeElement() == top;
  }

  /**
   * Whether the reference may name a type: the strict type positions, and the class of a new
   * expression or the right side of instanceof, as and is.
   */
  public static boolean isExprInTypeContext(@NotNull JSReferenceExpression reference) {
    if (isExprInStrictTypeContext(reference)) return true;
    PsiElement top = getTopReferenceExpression(reference);
    PsiElement parent = top.getParent();
    // Only the class of the new expression counts, not its arguments.
    if (parent instanceof JSNewExpression && ((JSNewExpression)parent).getMethodExpression() == top) return true;
    // Only the right side counts: in "x instanceof Foo", Foo is a type context and x is not.
    if (parent instanceof JSBinaryExpression && ((JSBinaryExpression)parent).getROperand() == top) {
      return isTypeOperator(((JSBinaryExpression)parent).getOperationSign());
    }
    return false;
  }

  private static boolean isTypeOperator(@Nullable com.intellij.psi.tree.IElementType sign) {
    return sign == JSTokenTypes.INSTANCEOF_KEYWORD || sign == JSTokenTypes.AS_KEYWORD || sign == JSTokenTypes.IS_KEYWORD;
  }

  /**
   * Whether a type name may be typed at the place during completion: after the colon of a type
   * annotation, after new, in extends and implements lists, after instanceof, as and is.
   */
  public static boolean isInPlaceWhereTypeCanBeDuringCompletion(@NotNull PsiElement place) {
    if (place instanceof JSReferenceExpression && isExprInTypeContext((JSReferenceExpression)place)) return true;
    // During completion the place may not yet parse as a reference in a type position, so the
    // visible token before it is looked at.
    PsiElement previous = PsiTreeUtil.prevVisibleLeaf(place);
    if (previous == null) return false;
    com.intellij.psi.tree.IElementType type = previous.getNode().getElementType();
    if (type == JSTokenTypes.COLON) {
      PsiElement owner = previous.getParent();
      // A colon counts only as the annotation of a variable, function, parameter or var statement;
      // the colon of an object property or of a conditional does not.
      return owner instanceof JSVariable || owner instanceof JSFunction || owner instanceof JSParameter || owner instanceof JSVarStatement;
    }
    return type == JSTokenTypes.NEW_KEYWORD || type == JSTokenTypes.EXTENDS_KEYWORD || type == JSTokenTypes.IMPLEMENTS_KEYWORD ||
           isTypeOperator(type);
  }

  // ---------------------------------------------------------------- functions and arguments

  /**
   * The parameter of the called function that receives the argument (the rest parameter for the
   * arguments past it).
   */
  @Nullable
  public static JSParameterItem findParameterForUsedArgument(@NotNull JSExpression argument, @NotNull JSArgumentList argumentList) {
    List<JSParameterItem> found = new ArrayList<>(1);
    processParametersForUsedArgument(argument, argumentList, parameter -> {
      found.add(parameter);
      // False stops after the first parameter, so with several resolved functions only the first
      // one's parameter is returned.
      return false;
    });
    return found.isEmpty() ? null : found.get(0);
  }

  /**
   * Gives the processor the parameter receiving the argument in each function the call may call.
   */
  public static void processParametersForUsedArgument(@NotNull JSExpression argument, @NotNull JSArgumentList argumentList,
                                                      @NotNull Processor<? super JSParameterItem> processor) {
    PsiElement call = argumentList.getParent();
    if (!(call instanceof JSCallExpression)) return;
    int index = -1;
    JSExpression[] arguments = argumentList.getArguments();
    for (int i = 0; i < arguments.length; i++) {
      // An argument nested in an argument takes that argument's index: for "f(x, y + 1)", y gives
      // index 1.
      if (arguments[i] == argument || PsiTreeUtil.isAncestor(arguments[i], argument, false)) {
        index = i;
        break;
      }
    }
    // An argument that is not in the list finds no parameter.
    if (index < 0) return;
    JSExpression methodExpression = ((JSCallExpression)call).getMethodExpression();
    if (!(methodExpression instanceof PsiPolyVariantReference)) return;
    for (ResolveResult result : ((PsiPolyVariantReference)methodExpression).multiResolve(false)) {
      PsiElement element = result.getElement();
      if (element == null) continue;
      JSFunctionItem function = JSPsiImplUtils.calculatePossibleFunction(element, methodExpression, false);
      // Results that give no function are skipped.
      if (function == null) continue;
      JSParameterItem[] parameters = function.getParameterVariables();
      JSParameterItem parameter = null;
      if (index < parameters.length) {
        parameter = parameters[index];
      }
      else if (parameters.length > 0 && parameters[parameters.length - 1].isRest()) {
        parameter = parameters[parameters.length - 1];
      }
      if (parameter != null && !processor.process(parameter)) return;
    }
  }

  @Nullable
  public static JSFunction getClassConstructor(@Nullable PsiElement element) {
    if (element instanceof JSClass) return ((JSClass)element).getConstructor();
    if (element instanceof JSFunction && ((JSFunction)element).isConstructor()) return (JSFunction)element;
    return null;
  }

  @Contract("null->false")
  public static boolean isConstructorFunction(@Nullable PsiElement element) {
    return element instanceof JSFunction && ((JSFunction)element).isConstructor();
  }

  /**
   * A call that registers or removes an event listener (the function passed is called by events,
   * not by the code).
   */
  public static boolean isEventListenerCall(@NotNull JSCallExpression call) {
    JSExpression methodExpression = call.getMethodExpression();
    return methodExpression instanceof JSReferenceExpression &&
           ((JSReferenceExpression)methodExpression).getReferenceName() != null &&
           EVENT_LISTENER_FUNCTIONS.contains(((JSReferenceExpression)methodExpression).getReferenceName());
  }

  // ---------------------------------------------------------------- dialects and files

  /**
   * Whether the code around the element is strict (not ActionScript): TypeScript, a module, a class, or a
   * "use strict" directive of a scope around it (the directive of the element itself, a function or a file, does not count).
   */
  @Contract("null->false")
  public static boolean isEcmaScript5(@Nullable PsiElement element) {
    // ActionScript is never strict by this test, whatever its directives. A class anywhere above,
    // TypeScript, or an external module makes code strict; elements outside the JavaScript family
    // are not.
    return element != null && DialectDetector.isJavaScriptFamily(element) && !DialectDetector.isActionScript(element) &&
           (DialectDetector.isTypeScript(element) || ES6PsiUtil.findExternalModule(element, false) != null ||
            PsiTreeUtil.getParentOfType(element, JSClass.class) != null ||
            hasUseStrictPragma(PsiTreeUtil.getParentOfType(element, JSExecutionScope.class)));
  }

  /**
   * Whether the code of the scope is strict: a "use strict" directive opens it or a scope around
   * it.
   */
  public static boolean hasUseStrictPragma(@Nullable JSExecutionScope scope) {
    for (PsiElement current = scope; current != null; current = current.getParent()) {
      if (current instanceof JSExecutionScope && hasUseStrictDirective(current)) return true;
      // The file is checked and then the walk stops, so directives of an injection host's file do
      // not count.
      if (current instanceof PsiFile) break;
    }
    return false;
  }

  private static boolean hasUseStrictDirective(@NotNull PsiElement scope) {
    PsiElement holder = scope instanceof JSFunction ? ((JSFunction)scope).getBlock() : scope;
    if (holder == null) return false;
    for (PsiElement child = holder.getFirstChild(); child != null; child = child.getNextSibling()) {
      // Only the directive prologue counts. Statements that isCompilerDirectiveStatement accepts
      // may come before "use strict"; a "use strict" after any other statement, such as "foo();",
      // does not count. Children that are not statements are passed over.
      if (child instanceof JSStatement) {
        if (JSPsiImplUtils.isUseStrictStatement(child)) return true;
        if (!JSPsiImplUtils.isCompilerDirectiveStatement(child)) return false;
      }
    }
    return false;
  }

  /**
   * A file of the predefined libraries (the declarations of the ECMAScript and DOM APIs).
   */
  public static boolean isFromPredefinedFile(@Nullable PsiFile file) {
    if (file == null) return false;
    if (file instanceof JSFile && ((JSFile)file).isPredefined()) return true;
    // The original file's virtual file is used, so a copy of a predefined file still counts.
    VirtualFile virtualFile = file.getOriginalFile().getVirtualFile();
    return virtualFile != null && JSCorePredefinedLibrariesProvider.getAllJSPredefinedLibraryFiles().contains(virtualFile);
  }

  @Contract("null->false")
  public static boolean isObjectClass(@Nullable JSClass jsClass) {
    return jsClass != null && "Object".equals(jsClass.getQualifiedName());
  }

  /**
   * The files sorted by path (in place when a list is given), for an order that does not depend
   * on indexing.
   */
  @NotNull
  public static Collection<VirtualFile> sortFiles(@NotNull Collection<VirtualFile> files) {
    Comparator<VirtualFile> byPath = Comparator.comparing(VirtualFile::getPath);
    // A list argument is sorted in place and returned, so it has to be modifiable. Any other
    // collection is copied into a new list.
    if (files instanceof List) {
      ((List<VirtualFile>)files).sort(byPath);
      return files;
    }
    List<VirtualFile> sorted = new ArrayList<>(files);
    sorted.sort(byPath);
    return sorted;
  }

  // ---------------------------------------------------------------- ActionScript packages and namespaces

  /**
   * The namespace an ActionScript attribute list puts its declaration in (resolved to its URI
   * when it can be).
   */
  @Nullable
  public static String getNamespaceValue(@Nullable JSAttributeList attributeList) {
    if (attributeList == null) return null;
    // ActionScript attribute lists resolve the namespace to its value; other lists give
    // getNamespace unchanged.
    if (attributeList instanceof ActionScriptAttributeListImpl) {
      return ((ActionScriptAttributeListImpl)attributeList).resolveNamespaceValue();
    }
    return attributeList.getNamespace();
  }

  /**
   * The package an element is declared in: the qualifier of its qualified name.
   */
  @NotNull
  public static String getPackageName(@NotNull PsiElement element) {
    String statementQualifier = findPackageStatementQualifier(element);
    // The package statement around the element wins over its qualified name. A class "a.b.C"
    // outside a package statement gives "a.b"; a name without a dot gives "".
    if (statementQualifier != null) return statementQualifier;
    if (element instanceof JSQualifiedNamedElement) {
      String qualifiedName = ((JSQualifiedNamedElement)element).getQualifiedName();
      if (qualifiedName != null) return StringUtil.getPackageName(qualifiedName);
    }
    return "";
  }

  /**
   * The package code at the place is in: the package statement around it, or the package of the
   * class an MXML file defines.
   */
  @NotNull
  public static String getPackageNameFromPlace(@Nullable PsiElement place) {
    if (place == null) return "";
    String statementQualifier = findPackageStatementQualifier(place);
    if (statementQualifier != null) return statementQualifier;
    // A place outside a package statement in MXML script takes the package of the class the file
    // defines.
    PsiFile file = place.getContainingFile();
    if (file instanceof JSFile) {
      JSClass xmlBackedClass = getXmlBackedClass((JSFile)file);
      String qualifiedName = xmlBackedClass != null ? xmlBackedClass.getQualifiedName() : null;
      if (qualifiedName != null) return StringUtil.getPackageName(qualifiedName);
    }
    return "";
  }

  /**
   * The name of the package statement the element is in.
   */
  @Nullable
  public static String findPackageStatementQualifier(@Nullable PsiElement element) {
    // Strict is false, so a package statement counts for itself. An unnamed package gives "",
    // while being in no package gives null.
    JSPackageStatement packageStatement = PsiTreeUtil.getParentOfType(element, JSPackageStatement.class, false);
    return packageStatement != null ? StringUtil.notNullize(packageStatement.getQualifiedName()) : null;
  }

  /**
   * Whether an internal member can be used from the place: they are in the same package.
   */
  public static boolean isAccessibleFromCurrentActionScriptPackage(@NotNull PsiElement member, @Nullable PsiElement place) {
    // A null place gives "", which matches only members of the unnamed package.
    return getPackageName(member).equals(getPackageNameFromPlace(place));
  }

  /**
   * Whether a private member is used outside its class.
   */
  public static boolean isIllegalPlaceForPrivate(@NotNull PsiElement element, @NotNull PsiElement place) {
    if (!(element instanceof JSAttributeListOwner)) return false;
    JSAttributeList attributeList = ((JSAttributeListOwner)element).getAttributeList();
    // A member without an attribute list, or one that is not private, is never in an illegal
    // place, and neither is a private outside a class.
    if (attributeList == null || attributeList.getAccessType() != JSAttributeList.AccessType.PRIVATE) return false;
    JSClass memberClass = JSUtils.getMemberContainingClass(element);
    if (memberClass == null) return false;
    JSClass placeClass = getClassOfContext(place);
    // A place outside any class is illegal. The classes are compared with isEquivalentTo, not
    // identity.
    return placeClass == null || !placeClass.isEquivalentTo(memberClass);
  }
}
