/*
 * Collects the JSDoc tag matches reported for one comment node into a JSDocCommentCachedData. The
 * documentation scanner calls onPatternMatch once per recognised tag; most tags write straight
 * into the cached data, but name-bearing tags (@name, @alias, @callback, @function, @member,
 * @event, @module, @memberOf) only record raw strings in builder fields. postProcess has to run
 * after the last tag: it turns those strings into an explicit name, namespace and context, and for
 * @config it derives an "options" namespace from the class of the enclosing doc comment. The
 * builder fields are never cleared, so one instance serves a single pass over a comment.
 */
package com.intellij.lang.javascript.psi.jsdoc.impl;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.documentation.JSDocumentationProcessor;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.psi.JSNamespace;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSQualifiedNameImpl;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.stubs.JSBaseTypesIndex;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSNamedTypeFactory;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class JSDocCommentCachedDataBuilder implements JSDocumentationProcessor {

  @NotNull
  private final JSDocCommentCachedData myCachedData;
  @NotNull
  private final ASTNode myNode;
  private String myNameTag;
  private String myMemberOfTag;
  private boolean seenConfig;
  private boolean seenGlobal;

  JSDocCommentCachedDataBuilder(@NotNull JSDocCommentCachedData cachedData, @NotNull ASTNode node) {
    myCachedData = cachedData;
    myNode = node;
  }

  /**
   * Returns false: the builder asks for no plain comment data and relies on tag matches alone.
   */
  public boolean needsPlainCommentData() {
    return false;
  }

  /**
   * Returns false for every untagged line; the builder takes nothing from them.
   */
  public boolean onCommentLine(@NotNull String line) {
    return false;
  }

  /**
   * Dispatches on the tag type; types with no branch here fall through with no effect, and the
   * method returns true whatever the type.
   */
  public boolean onPatternMatch(@NotNull JSDocumentationProcessor.MetaDocType type, @Nullable String matchName, @Nullable String matchValue,
                                @Nullable String remainingLineContent, @NotNull String line, @NotNull String patternMatched) {
    if (type == JSDocumentationProcessor.MetaDocType.TYPEDEF) {
      // A typedef also marks the comment as an interface.
      myCachedData.addTypedef(matchName, matchValue);
      myCachedData.setIsInterface();
    }
    else if (type == JSDocumentationProcessor.MetaDocType.TYPE) {
      myCachedData.setType(matchValue);
    }
    else if (type == JSDocumentationProcessor.MetaDocType.ALIAS) {
      // @alias is stored both as the name to resolve later and as the alias value.
      myNameTag = matchName;
      myCachedData.setAlias(matchName);
    }
    else if (type == JSDocumentationProcessor.MetaDocType.NAME || type == JSDocumentationProcessor.MetaDocType.EXTERNAL) {
      myNameTag = matchName;
    }
    else if (type == JSDocumentationProcessor.MetaDocType.CALLBACK) {
      // A callback is modelled as an interface-like typedef of "Function" under its own name.
      myNameTag = matchName;
      myCachedData.setIsInterface();
      myCachedData.setSeemsToBeFunction();
      myCachedData.addTypedef(matchName, "Function");
    }
    else if (type == JSDocumentationProcessor.MetaDocType.FUNCTION || type == JSDocumentationProcessor.MetaDocType.METHOD) {
      // An unnamed @function or @method keeps any name set by an earlier tag.
      if (matchName != null) {
        myNameTag = matchName;
      }
      myCachedData.setSeemsToBeFunction();

      if (type == JSDocumentationProcessor.MetaDocType.METHOD) {
        myCachedData.setIsMember(true);
      }
    }
    else if (type == JSDocumentationProcessor.MetaDocType.MEMBER_OF) {
      myMemberOfTag = matchName;
    }
    else if (type == JSDocumentationProcessor.MetaDocType.CLASS || type == JSDocumentationProcessor.MetaDocType.CONSTRUCTOR) {
      if (matchName != null) {
        // The class name is parsed as a namepath and stored as a qualified name; an unnamed @class
        // or @constructor still marks the comment as a class.
        myCachedData.setClassName(JSQualifiedNameImpl.fromNamepath(matchName));
      }
      myCachedData.setIsClassExplicitly();
    }
    else if (type == JSDocumentationProcessor.MetaDocType.NAMESPACE) {
      myCachedData.setHasNamespaceTag();
      if (matchName != null) {
        // For example "ns.sub.Foo" gives the explicit name "Foo" and the namespace "ns.sub".
        JSQualifiedNameImpl qName = JSQualifiedNameImpl.fromNamepath(matchName);
        myCachedData.setExplicitName(qName.getName());
        myCachedData.setNamespace(qName.getParent());
      }
    }
    else if (type == JSDocumentationProcessor.MetaDocType.PROPERTY) {
      if (matchName != null) {
        JSQualifiedNameImpl prop = JSQualifiedNameImpl.fromNamepath(matchName);
        myCachedData.addProperty(prop, matchValue);
      }
    }
    else if (type == JSDocumentationProcessor.MetaDocType.OPTIONAL_PARAMETERS) {
      if (matchName != null) {
        // Parameter names here are parsed as dotted qualified names, not namepaths.
        JSQualifiedNameImpl prop = JSQualifiedNameImpl.fromQualifiedName(matchName);
        myCachedData.setOptional(prop);
      }
    }
    else if (type == JSDocumentationProcessor.MetaDocType.TEMPLATE) {
      if (matchName != null) {
        // For example "T, U" adds the generic parameters "T" and "U", each trimmed.
        final List<String> generics = StringUtil.split(matchName, ",");
        for (String generic : generics) {
          myCachedData.addGenericParameter(generic.trim());
        }
      }
    }
    else if (type == JSDocumentationProcessor.MetaDocType.PRIVATE) {
      // When an access tag carries a name, that name is stored as the type.
      myCachedData.setAccessType(JSAttributeList.AccessType.PRIVATE);
      if (matchName != null) {
        myCachedData.setType(matchName);
      }
    }
    else if (type == JSDocumentationProcessor.MetaDocType.PROTECTED) {
      myCachedData.setAccessType(JSAttributeList.AccessType.PROTECTED);
      if (matchName != null) {
        myCachedData.setType(matchName);
      }
    }
    else if (type == JSDocumentationProcessor.MetaDocType.PUBLIC) {
      myCachedData.setAccessType(JSAttributeList.AccessType.PUBLIC);
      if (matchName != null) {
        myCachedData.setType(matchName);
      }
    }
    else if (type == JSDocumentationProcessor.MetaDocType.STATIC) {
      myCachedData.setContext(JSContext.STATIC);
    }
    else if (type == JSDocumentationProcessor.MetaDocType.EXTENDS || type == JSDocumentationProcessor.MetaDocType.IMPLEMENTS) {
      if (matchName != null) {
        myCachedData.addBaseType(matchName);
      }
      myCachedData.setIsClassExplicitly();
    }
    else if (type == JSDocumentationProcessor.MetaDocType.MIXES) {
      if (matchName != null) {
        // Each mixin adds its instance and static hierarchy texts to both the base type list and
        // the static base type list.
        String instanceType = JSBaseTypesIndex
          .getTextForProcessingHierarchy(JSQualifiedNameImpl.fromQualifiedName(matchName), JSContext.INSTANCE);
        String staticType = JSBaseTypesIndex
          .getTextForProcessingHierarchy(JSQualifiedNameImpl.fromQualifiedName(matchName), JSContext.STATIC);
        myCachedData.addBaseType(instanceType);
        myCachedData.addBaseType(staticType);
        myCachedData.addStaticBaseType(instanceType);
        myCachedData.addStaticBaseType(staticType);
      }
      myCachedData.setIsClassExplicitly();
    }
    else if (type == JSDocumentationProcessor.MetaDocType.ENUM) {
      // Without a value, or with an empty one, the enum type defaults to "number".
      myCachedData.setEnumType(matchValue == null || matchValue.isEmpty() ? "number" : matchValue);
      myCachedData.setIsClassExplicitly();
    }
    else if (type == JSDocumentationProcessor.MetaDocType.CONFIG) {
      // The explicit name is set even when matchName is null.
      myCachedData.setExplicitName(matchName);
      seenConfig = true;
    }
    else if (type == JSDocumentationProcessor.MetaDocType.LENDS) {
      if (matchName != null) {
        // The @lends target gives the name, namespace and context through applyNamepath.
        applyNamepath(matchName);
      }
      myCachedData.setIsClassExplicitly();
      myCachedData.setHasLendsTag();
    }
    else if (type == JSDocumentationProcessor.MetaDocType.INTERFACE) {
      myCachedData.setIsInterface();
      if (matchName != null) {
        applyNamepath(matchName);
      }
    }
    else if (type == JSDocumentationProcessor.MetaDocType.MIXIN) {
      if (matchName != null) {
        applyNamepath(matchName);
      }
    }
    else if (type == JSDocumentationProcessor.MetaDocType.DEPRECATED) {
      myCachedData.setHasDeprecatedTag();
    }
    else if (type == JSDocumentationProcessor.MetaDocType.CONSTRUCTS) {
      myCachedData.setHasConstructsTag();
    }
    else if (type == JSDocumentationProcessor.MetaDocType.RETURN) {
      myCachedData.setReturnType(matchValue);
    }
    else if (type == JSDocumentationProcessor.MetaDocType.BROWSER) {
      // The match is case-insensitive; any other value leaves the browser family unchanged.
      if ("ie".equalsIgnoreCase(remainingLineContent)) {
        myCachedData.setBrowserFamily(JSDocComment.BrowserFamily.IE);
      }
      else if ("gecko".equalsIgnoreCase(remainingLineContent)) {
        myCachedData.setBrowserFamily(JSDocComment.BrowserFamily.GECKO);
      }
      else if ("opera".equalsIgnoreCase(remainingLineContent)) {
        myCachedData.setBrowserFamily(JSDocComment.BrowserFamily.OPERA);
      }
    }
    else if (type == JSDocumentationProcessor.MetaDocType.GLOBAL) {
      // even if @memberOf with some namespace is specified
      myCachedData.setNamespace(null);
      // seenGlobal is also needed because @memberOf is resolved later, in postProcess, and would
      // otherwise set the namespace again.
      myCachedData.setHasGlobalTag();
      seenGlobal = true;
    }
    else if (type == JSDocumentationProcessor.MetaDocType.MEMBER) {
      if (matchName != null) {
        myNameTag = matchName;
      }
      // The type is set from matchValue even when it is null.
      myCachedData.setType(matchValue);
      myCachedData.setIsMember(true);
    }
    else if (type == JSDocumentationProcessor.MetaDocType.PARAMETER || type == JSDocumentationProcessor.MetaDocType.FIELD) {
      if (matchName != null) {
        JSQualifiedNameImpl name = JSQualifiedNameImpl.fromQualifiedName(matchName);

        myCachedData.addParameter(name, matchValue);
      }
    }
    else if (type == JSDocumentationProcessor.MetaDocType.DEFAULT) {
      if (matchName != null) {
        // The default value is the rest of the line after the name.
        myCachedData.addDefaultValue(JSQualifiedNameImpl.fromQualifiedName(matchName), remainingLineContent);
      }
    }
    else if (type == JSDocumentationProcessor.MetaDocType.THIS) {
      myCachedData.setThisType(matchValue);
    }
    else if (type == JSDocumentationProcessor.MetaDocType.ABSTRACT) {
      myCachedData.setHasAbstractTag();
    }
    else if (type == JSDocumentationProcessor.MetaDocType.FINAL) {
      myCachedData.setHasConstTag();
      if (matchName != null) {
        myNameTag = matchName;
      }
    }
    else if (type == JSDocumentationProcessor.MetaDocType.EVENT) {
      if (matchName != null) {
        myNameTag = JSDocumentationUtils.appendPrefixToName(matchName, "event:");
      }
    }
    else if (type == JSDocumentationProcessor.MetaDocType.MODULE || type == JSDocumentationProcessor.MetaDocType.EXPORTS) {
      // @module does not replace a name already set by @name-like tags or a comment that already
      // has a class name; @exports always replaces it when named.
      final boolean looksLikeAngularRequiredModuleTag = type == JSDocumentationProcessor.MetaDocType.MODULE && myNameTag != null;
      final boolean looksLikeYuiModuleTag = type == JSDocumentationProcessor.MetaDocType.MODULE && myCachedData.getClassName() != null;
      if (matchName != null && !looksLikeAngularRequiredModuleTag && !looksLikeYuiModuleTag) {
        myNameTag = JSDocumentationUtils.appendPrefixToName(matchName, "module:");
      }
    }
    else if (type == JSDocumentationProcessor.MetaDocType.INSTANCE) {
      myCachedData.setContext(JSContext.INSTANCE);
      myCachedData.setHasInstanceTag();
    }

    // Parameters and return values imply a function, in addition to what their own branches did.
    if (type == JSDocumentationProcessor.MetaDocType.PARAMETER || type == JSDocumentationProcessor.MetaDocType.RETURN) {
      myCachedData.setSeemsToBeFunction();
    }

    return true;
  }

  /**
   * Resolves a namepath into an explicit name, the parent as namespace, and the context reported
   * by the resolved namespace; the resolved qualified name is asserted non-null.
   */
  private void applyNamepath(@NotNull String matchName) {
    JSNamespace namespace = JSNamedTypeFactory.fromNamepath(matchName, true);
    JSQualifiedName qName = namespace.getQualifiedName();
    assert qName != null;
    myCachedData.setExplicitName(qName.getName());
    JSQualifiedName parent = qName.getParent();
    myCachedData.setNamespace(parent);
    myCachedData.setContext(namespace.getJSContext());
  }

  public void postProcess() {
    if (myNameTag != null || myMemberOfTag != null) {
      // Without a separator or a trailing '#', a named member defaults to the static context.
      JSContext context = JSContext.STATIC;
      JSQualifiedName namespace = null;
      if (myNameTag != null) {
        JSQualifiedName qName = JSQualifiedNameImpl.fromNamepath(myNameTag);
        String name = qName.getName();
        myCachedData.setExplicitName(name);
        namespace = qName.getParent();
        // A longer tag means a separator precedes the simple name: for "Foo.Bar#baz" the name
        // "baz" has length 3 in a string of 11, so the separator is at index 11 - 3 - 1 = 7, which
        // is '#', giving INSTANCE.
        if (myNameTag.length() > name.length()) {
          // Foo.Bar#baz: baz is an instance member
          // Foo.Bar~baz: baz is a nested member
          char lastSeparator = myNameTag.charAt(myNameTag.length() - name.length() - 1);
          if (lastSeparator == '#') {
            context = JSContext.INSTANCE;
          }
          else if (lastSeparator == '~') {
            context = JSContext.UNKNOWN;
          }
        }

      }
      // @memberOf overrides the namespace taken from the name tag; "Foo#" gives namespace "Foo"
      // with an INSTANCE context.
      if (myMemberOfTag != null) {
        String memberOf = myMemberOfTag;
        if (memberOf.endsWith("#")) {
          context = JSContext.INSTANCE;
          memberOf = memberOf.substring(0, memberOf.length() - 1);
        }
        namespace = JSQualifiedNameImpl.fromNamepath(memberOf);
      }
      // @global wins over any namespace resolved above.
      myCachedData.setNamespace(seenGlobal ? null : namespace);
      // The derived context only fills an unknown one, so @static, @instance or an applied
      // namepath keep precedence.
      if (myCachedData.getContext() == JSContext.UNKNOWN) {
        myCachedData.setContext(context);
      }

    }

    if (seenConfig) {
      // The comment's parent is searched for a wider doc comment; when that is this very comment,
      // its own data is used, as postProcess may be running while that data is still being built.
      PsiElement comment = myNode.getPsi();
      PsiComment parentComment = JSDocumentationUtils.findDocCommentWider(comment.getParent());
      JSDocCommentCachedData cachedData = parentComment == comment
                                                 ? myCachedData
                                                 : parentComment instanceof JSDocCommentImpl
                                                   ? ((JSDocCommentImpl)parentComment).getCachedData()
                                                   : null;

      if (cachedData != null) {
        // The class name comes from @class first, then the @lends value.
        String className = JSQualifiedNameImpl.toString(cachedData.getClassName());
        if(className == null) {
          className = cachedData.getLendsTagValue();
        }
        if (className != null) {
          // The class name is normalised through namepath resolution; if that yields no qualified
          // name, the raw text is kept.
          JSQualifiedName name = JSNamedTypeFactory.fromNamepath(className, true).getQualifiedName();
          if (name != null) {
            className = name.getQualifiedName();
          }
          // For example a class "my.Widget" puts the config member into the namespace
          // "my.Widget.options".
          myCachedData.setNamespace(JSQualifiedNameImpl.fromQualifiedName(className + "." + "options"));
        }
      }
    }
  }
}
