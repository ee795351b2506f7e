/*
 * Maps call method names to providers that turn a literal argument of that call into implicit
 * elements for indexing, and keeps a separate list of custom providers that pick literals by AST
 * shape. The static initializer fills both registries at class load, first with built-in handlers
 * for names such as defineProperty, addProperty, namespace, define and extend, then with whatever
 * each FrameworkIndexingHandler contributes. shouldCreateStub checks raw AST nodes to decide
 * whether a literal needs a stub. calculateIndexingData walks the PSI: a literal passed to a call
 * with a registered name runs every provider for that name, and any other literal goes to the
 * custom providers.
 */
package com.intellij.lang.javascript.psi.literal;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.JSElementTypes;
import com.intellij.lang.javascript.JSStubElementTypes;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.index.FrameworkIndexingHandler;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSArgumentList;
import com.intellij.lang.javascript.psi.JSCallExpression;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSLiteralExpression;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.stubs.JSElementIndexingData;
import com.intellij.lang.javascript.psi.stubs.JSImplicitElement;
import com.intellij.lang.javascript.psi.stubs.impl.JSElementIndexingDataImpl;
import com.intellij.lang.javascript.psi.stubs.impl.JSImplicitElementImpl;
import com.intellij.lang.javascript.psi.stubs.impl.JSImplicitParameterStructure;
import com.intellij.lang.javascript.psi.stubs.impl.JSStubIndexingUtils;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.util.SmartList;

import gnu.trove.THashMap;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSLiteralImplicitElementProvidersRegistry {
  /**
   * Keyed by the referenced name of the called method, so a key such as "define" matches both
   * define(...) and x.define(...); each key holds every provider registered for it, in
   * registration order.
   */
  private static final Map<String, Collection<JSLiteralImplicitElementProvider>> ourCallArgumentsProvidersRegistry = new THashMap<String, Collection<JSLiteralImplicitElementProvider>>();
  /**
   * Consulted only for literals that are not arguments of a call with a registered name; filled
   * solely from framework handlers.
   */
  private static final Collection<JSLiteralImplicitElementCustomProvider> ourCustomProvidersRegistry = new SmartList<JSLiteralImplicitElementCustomProvider>();
  
  static {
    // For defineProperty(obj, "x", descriptor) with at least three arguments, indexes "x" under
    // the namespace obj evaluates to locally, with a type string taken from the doc comment found
    // for the call.
    addImplicitElementProvider("defineProperty", new JSLiteralImplicitElementProvider() {
      @Override
      public void fillIndexingData(@NotNull final JSLiteralExpression argument, @NotNull JSCallExpression callExpression, @NotNull JSElementIndexingData outIndexingData) {
        JSExpression[] arguments = callExpression.getArguments();
        // The provider runs for every literal in the argument list, so this identity check keeps
        // only the second position, e.g. a string in the third argument is ignored.
        if (arguments.length >= 3 && argument == arguments[1]) {
          String name = argument.getValueAsPropertyName();

          // Null when the literal's value cannot serve as a property name, in which case nothing
          // is indexed.
          if (name != null) {
            JSNamespace ns = JSSymbolUtil.evaluateNamespaceLocally(arguments[0]);
            // A namespace that cannot be evaluated still indexes the element, just without a
            // namespace.
            final JSQualifiedName qualifiedName = ns != null ? ns.getQualifiedName() : null;
            final JSImplicitElementImpl.Builder builder = new JSImplicitElementImpl.Builder(name, argument)
              .setNamespace(qualifiedName).setTypeString(JSDocumentationUtils.findType(callExpression));
            outIndexingData.addImplicitElement(new JSImplicitElementImpl(builder));
          }
        }
      }
    });

    // Shared by __defineGetter__, __defineSetter__ and method: for q.name("prop", fn) with exactly
    // two arguments, indexes "prop" under the namespace referenced by q; unqualified calls are
    // skipped.
    final JSLiteralImplicitElementProvider type = new JSLiteralImplicitElementProvider() {
      @Override
      public void fillIndexingData(@NotNull final JSLiteralExpression argument, @NotNull JSCallExpression callExpression, @NotNull JSElementIndexingData outIndexingData) {
        final JSExpression methodExpression = callExpression.getMethodExpression();
        // calculateIndexingData only dispatches when the method expression is a reference, so this
        // holds for calls routed through it.
        assert methodExpression instanceof JSReferenceExpression;

        final JSExpression qualifier = ((JSReferenceExpression)methodExpression).getQualifier();
        if (qualifier == null) return;
        final JSExpression[] arguments = callExpression.getArguments();

        if (arguments.length == 2 && arguments[0] == argument) {
          String name = argument.getValueAsPropertyName();

          if (name != null) {
            JSQualifiedName namespace = JSSymbolUtil.evaluateReferencedNamespace(qualifier);
            outIndexingData.addImplicitElement(new JSImplicitElementImpl(name, namespace, argument));
          }
        }
      }
    };
    addImplicitElementProvider("__defineGetter__", type);
    addImplicitElementProvider("__defineSetter__", type);
    addImplicitElementProvider("method", type);

    // provide("a.b.C") is treated as a single-argument class declaration, with no user string.
    addImplicitElementProvider("provide", new JSLiteralImplicitElementProvider() {
      @Override
      public void fillIndexingData(@NotNull final JSLiteralExpression argument, @NotNull JSCallExpression callExpression, @NotNull JSElementIndexingData outIndexingData) {
        addClassFromArgument(argument, callExpression, null, outIndexingData);
      }
    });

    // For q.addProperty("name", mode) with two arguments, the mode argument selects accessors:
    // text containing "read" adds a getter function, "write" a setter taking one parameter named
    // after the property, and a mode whose text is READWRITE yields both.
    addImplicitElementProvider("addProperty", new JSLiteralImplicitElementProvider() {
      @Override
      public void fillIndexingData(@NotNull JSLiteralExpression argument, @NotNull JSCallExpression callExpression, @NotNull JSElementIndexingData outIndexingData) {
        final JSExpression methodExpression = callExpression.getMethodExpression();
        assert methodExpression instanceof JSReferenceExpression;

        final JSExpression qualifier = ((JSReferenceExpression)methodExpression).getQualifier();
        if (qualifier == null) return;

        final JSExpression[] jsExpressions = callExpression.getArguments();

        if (jsExpressions.length == 2 && jsExpressions[0] == argument) {
          JSQualifiedName namespace = JSSymbolUtil.evaluateReferencedNamespace(qualifier);
          String propertyName = argument.getValueAsPropertyName();
          // Works on the raw source text of the second argument, lower-cased, so the later
          // substring checks see quotes and identifiers alike.
          String type = StringUtil.toLowerCase(jsExpressions[1].getText());

          if (propertyName != null) {
            PsiComment comment = JSDocumentationUtils.findDocComment(callExpression);
            String typeString = null;

            // The type string comes only from a JSDoc comment; any other kind of comment leaves it
            // null.
            if (comment instanceof JSDocComment) {
              typeString = ((JSDocComment)comment).getType();
            }

            if (type.contains("read")) {
              final JSImplicitElementImpl.Builder builder = new JSImplicitElementImpl.Builder(JSSymbolUtil.suggestGetterName(propertyName), argument)
                .setType(JSImplicitElement.Type.Function).setTypeString(typeString).setNamespace(namespace);
              outIndexingData.addImplicitElement(builder.toImplicitElement());
            }

            if (type.contains("write")) {
              final JSImplicitElementImpl.Builder builder = new JSImplicitElementImpl.Builder(JSSymbolUtil.suggestSetterName(propertyName), argument)
                .setType(JSImplicitElement.Type.Function)
                .setParameters(Collections.singletonList(new JSImplicitParameterStructure(propertyName, typeString, false, false, true)))
                .setNamespace(namespace);
              outIndexingData.addImplicitElement(builder.toImplicitElement());
            }

            final JSImplicitElementImpl.Builder builder;
            // The underscore-prefixed field is added regardless of the mode, so "size" always
            // yields "_size" besides any accessors.
            builder = new JSImplicitElementImpl.Builder("_" + propertyName, argument).setNamespace(namespace).setTypeString(typeString);
            outIndexingData.addImplicitElement(builder.toImplicitElement());
          }
        }
      }
    });

    // namespace and ns produce Namespace-typed elements; defineClass and define below use the same
    // factory but produce Class-typed ones.
    final JSLiteralImplicitElementProvider namespaceProvider = createClassImplicitElementProvider(true);
    addImplicitElementProvider("namespace", namespaceProvider);
    addImplicitElementProvider("ns", namespaceProvider);

    final JSLiteralImplicitElementProvider classProvider = createClassImplicitElementProvider(false);
    addImplicitElementProvider("defineClass", classProvider);
    addImplicitElementProvider("define", classProvider);

    // For Q.extend("name", value) or Q.implement(...) with exactly two arguments, indexes "name"
    // under Q's namespace; the qualifier must itself be a reference, so calls such as
    // foo().extend(...) are skipped.
    final JSLiteralImplicitElementProvider extendProvider = new JSLiteralImplicitElementProvider() {
      @Override
      public void fillIndexingData(@NotNull final JSLiteralExpression argument, @NotNull JSCallExpression callExpression, @NotNull JSElementIndexingData outIndexingData) {
        final JSExpression methodExpression = callExpression.getMethodExpression();
        assert methodExpression instanceof JSReferenceExpression;

        final JSExpression qualifier = ((JSReferenceExpression)methodExpression).getQualifier();
        if (!(qualifier instanceof JSReferenceExpression)) return;
        final JSExpression[] jsExpressions = callExpression.getArguments();

        if (jsExpressions.length == 2 && jsExpressions[0] == argument) {
          JSQualifiedName namespace;
          final JSReferenceExpression refExpr = (JSReferenceExpression)qualifier;

          // A bare Window qualifier gives no namespace, so the name is indexed at top level; a
          // qualified a.Window still goes through namespace evaluation.
          if ("Window".equals(refExpr.getReferencedName()) && refExpr.getQualifier() == null) {
            namespace = null;
          } else {
            namespace = JSSymbolUtil.evaluateReferencedNamespace(qualifier);
          }
          String propertyName = argument.getValueAsPropertyName();

          if (propertyName != null) {
            outIndexingData.addImplicitElement(new JSImplicitElementImpl(propertyName, namespace, argument));
          }
        }
      }
    };
    addImplicitElementProvider("extend", extendProvider);
    addImplicitElementProvider("implement", extendProvider);

    // Framework handlers run after the built-ins, so a provider for an already registered name is
    // appended to that name's list rather than replacing it.
    for(FrameworkIndexingHandler handler:FrameworkIndexingHandler.getIndexingHandlers()) {
      for(String s:handler.implicitProviderMethodNames()) {
        addImplicitElementProvider(s, handler.createLiteralImplicitElementProvider(s));
      }
      final JSLiteralImplicitElementCustomProvider customProvider = handler.createLiteralImplicitElementCustomProvider();

      // A null result means the handler contributes no custom provider.
      if (customProvider != null) {
        ourCustomProvidersRegistry.add(customProvider);
      }
    }
  }

  /**
   * Indexes the literal as a class only when it is the sole argument of the call. Its dotted value
   * is split so the last segment names the class and the rest is its namespace, e.g. "a.b.C" gives
   * C inside a.b. The element is marked minor importance and carries userString, which may be null
   * as the provide handler passes.
   */
  public static void addClassFromArgument(@NotNull final JSLiteralExpression argument,
                                          @NotNull final JSCallExpression callExpression,
                                          @Nullable String userString,
                                          @NotNull final JSElementIndexingData outIndexingData) {
    final JSExpression[] jsExpressions = callExpression.getArguments();
    if (jsExpressions.length == 1 && jsExpressions[0] == argument) {
      final JSQualifiedName qualifiedName = JSSymbolUtil.getLiteralValueAsQualifiedName(argument);

      if (qualifiedName != null) {
        final JSImplicitElementImpl.Builder builder = new JSImplicitElementImpl.Builder(qualifiedName.getName(), argument).setNamespace(qualifiedName.getParent())
          .setProperties(JSImplicitElement.Property.MinorImportance).setType(JSImplicitElement.Type.Class).setUserString(userString);
        final JSImplicitElement element = builder.toImplicitElement();
        outIndexingData.addImplicitElement(element);
        // Called after the class element has been added, with the data's element list, so the
        // namespace entries for the qualified name land in the same indexing data.
        JSStubIndexingUtils.addImplicitNamespaces(qualifiedName, outIndexingData.getImplicitElements(), argument);
      }
    }
  }

  /**
   * Builds the provider for qualified calls such as q.namespace("a.b") or q.define("a.b.C"): the
   * literal's dotted value is split into a last segment and its parent namespace, typed Namespace
   * or Class by isNamespace. Unlike addClassFromArgument, argument count and position are not
   * checked, so every literal argument of the call is indexed.
   */
  @NotNull
  private static JSLiteralImplicitElementProvider createClassImplicitElementProvider(final boolean isNamespace) {
    return new JSLiteralImplicitElementProvider() {
        @Override
        public void fillIndexingData(@NotNull final JSLiteralExpression argument, @NotNull JSCallExpression callExpression, @NotNull JSElementIndexingData outIndexingData) {
          final JSExpression methodExpression = callExpression.getMethodExpression();
          assert methodExpression instanceof JSReferenceExpression;

          final JSExpression qualifier = ((JSReferenceExpression)methodExpression).getQualifier();
          // Unqualified calls like define("x") are ignored here even though the name is
          // registered.
          if (qualifier == null) return;

          JSQualifiedName qualifiedName = JSSymbolUtil.getLiteralValueAsQualifiedName(argument);

          if (qualifiedName != null) {
            final String text = qualifier.getText();

            // names declared through the YAHOO object get the YAHOO prefix unless they already carry it
            if ((!"YAHOO".equals(qualifiedName.getName()) || qualifiedName.getParent() != null) && "YAHOO".equals(text)) {
              // With that qualifier, a literal "util.Dom" becomes a three-segment name with the
              // prefix first; only a literal equal to the bare prefix stays unchanged.
              qualifiedName = JSQualifiedNameImpl.concat(JSQualifiedNameImpl.create("YAHOO", null), qualifiedName);
            }

            final JSImplicitElementImpl.Builder builder = new JSImplicitElementImpl.Builder(qualifiedName.getName(), argument).setNamespace(qualifiedName.getParent())
              .setType(isNamespace ? JSImplicitElement.Type.Namespace : JSImplicitElement.Type.Class);
            outIndexingData.addImplicitElement(new JSImplicitElementImpl(builder));
            JSStubIndexingUtils.addImplicitNamespaces(qualifiedName, outIndexingData.getImplicitElements(), argument);
          }
        }
      };
  }

  /**
   * Only called from the static initializer, so the map is mutated only during class
   * initialization; a name's list is created on its first registration.
   */
  private static void addImplicitElementProvider(final String methodName, final JSLiteralImplicitElementProvider type) {
    Collection<JSLiteralImplicitElementProvider> list = ourCallArgumentsProvidersRegistry.get(methodName);

    if (list == null) {
      list = new SmartList<JSLiteralImplicitElementProvider>();
      ourCallArgumentsProvidersRegistry.put(methodName, list);
    }
    list.add(type);
  }

  /**
   * A literal passed to a call whose referenced name is registered gets a fresh data object filled
   * by every provider for that name. That data is returned even if no provider added anything, and
   * custom providers are then never consulted. Otherwise each custom provider whose
   * checkIfCandidate accepts the node adds to one shared result, created lazily, so null means no
   * custom provider matched.
   */
  @Nullable
  public static JSElementIndexingData calculateIndexingData(@NotNull final JSLiteralExpression literalExpression) {
    PsiElement parent = literalExpression.getParent();

    if (parent instanceof JSArgumentList) {
      final PsiElement grandParent = parent.getParent();
      if (grandParent instanceof JSCallExpression) {
        final JSExpression methodExpression = ((JSCallExpression)grandParent).getMethodExpression();

        if (methodExpression instanceof JSReferenceExpression) {
          String name = ((JSReferenceExpression)methodExpression).getReferencedName();

          if (name != null && ourCallArgumentsProvidersRegistry.containsKey(name)) {
            final Collection<JSLiteralImplicitElementProvider> elementProviderTypes = ourCallArgumentsProvidersRegistry.get(name);
            final JSElementIndexingDataImpl data = new JSElementIndexingDataImpl();

            // All providers write into the same data, so one literal can yield elements from
            // several providers registered under one name.
            for (JSLiteralImplicitElementProvider type : elementProviderTypes) {
              type.fillIndexingData(literalExpression, (JSCallExpression)grandParent, data);
            }

            return data;
          }
        }
      }
    }

    // there were not return above so we should consider custom providers
    JSElementIndexingData result = null;

    final ASTNode node = literalExpression.getNode();
    for(final JSLiteralImplicitElementCustomProvider provider: ourCustomProvidersRegistry) {
      if (provider.checkIfCandidate(node)) {
        if (result == null) {
          result = new JSElementIndexingDataImpl();
        }
        provider.fillIndexingDataForCandidate(literalExpression, result);
      }
    }
    return result;
  }

  /**
   * Mirrors calculateIndexingData's two routes on AST nodes instead of PSI: the literal sits in
   * the argument list of a call whose first child is a reference with a registered name, or some
   * custom provider accepts it. It only tells whether a provider could apply, e.g. a
   * defineProperty literal in the first position still gets a stub although the provider will add
   * nothing.
   */
  public static boolean shouldCreateStub(final ASTNode node) {
    final ASTNode parent = node.getTreeParent();
    if (parent.getElementType() == JSElementTypes.ARGUMENT_LIST) {
      ASTNode grandParent = parent.getTreeParent();
      if (grandParent.getElementType() == JSStubElementTypes.CALL_EXPRESSION) {
        final ASTNode methodExpression = grandParent.getFirstChildNode();

        if (methodExpression.getElementType() == JSElementTypes.REFERENCE_EXPRESSION) {
          // The text of the reference's last child is used as the called name, e.g. "define" for
          // a.b.define.
          final String name = methodExpression.getLastChildNode().getText();

          if (ourCallArgumentsProvidersRegistry.containsKey(name)) {
            return true;
          }
        }
      }
    }

    // Reached when the call route does not match; the first custom provider accepting the node is
    // enough.
    for(JSLiteralImplicitElementCustomProvider customProvider:ourCustomProvidersRegistry) {
      if (customProvider.checkIfCandidate(node)) {
        return true;
      }
    }

    return false;
  }
}
