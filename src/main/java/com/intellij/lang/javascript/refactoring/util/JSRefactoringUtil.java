/*
 * Static helpers shared by JavaScript, TypeScript and ActionScript refactorings. Interface and
 * abstract signatures are made by copying a member, stripping its body, initializer, decorators
 * and some modifiers, then reparsing its text inside a generated class or interface. Other helpers
 * edit extends/implements lists and qualifiers, collect usages of moved members, fix imports and
 * use-namespace directives after a move, choose where a new member goes, and add or remove type
 * annotations. Most tree edits add FormatFixer objects to a caller's list, so formatting runs once
 * at the end through format, often from postProcess.
 */
package com.intellij.lang.javascript.refactoring.util;

import com.intellij.CommonBundle;
import com.intellij.codeInsight.CodeInsightBundle;
import com.intellij.codeInsight.template.TemplateBuilderFactory;
import com.intellij.codeInsight.template.TemplateBuilderImpl;
import com.intellij.codeInsight.template.impl.MacroCallNode;
import com.intellij.ide.util.PlatformPackageUtil;
import com.intellij.lang.ASTNode;
import com.intellij.lang.LanguageNamesValidation;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.JavascriptLanguage;
import com.intellij.lang.javascript.dialects.JSDialectSpecificHandlersFactory;
import com.intellij.lang.javascript.dialects.JSLanguageFeature;
import com.intellij.lang.javascript.documentation.JSDocumentationProvider;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.ecmascript6.TypeScriptUtil;
import com.intellij.lang.javascript.flex.ECMAScriptImportOptimizer;
import com.intellij.lang.javascript.flex.ImportUtils;
import com.intellij.lang.javascript.flex.XmlBackedJSClassImpl;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.macro.JSSuggestVariableNameMacro;
import com.intellij.lang.javascript.presentable.Capitalization;
import com.intellij.lang.javascript.presentable.JSNamedElementPresenter;
import com.intellij.lang.javascript.psi.JSBlockStatement;
import com.intellij.lang.javascript.psi.JSDestructuringElement;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSFunctionDeclaration;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSProperty;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSReturnStatement;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSStatement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeDeclarationOwner;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.ES6Decorator;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptInterface;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptPropertySignature;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeMember;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterList;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptTypeParameterListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeList;
import com.intellij.lang.javascript.psi.ecmal4.JSAttributeListOwner;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.JSImportStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSNamespaceDeclaration;
import com.intellij.lang.javascript.psi.ecmal4.JSPackageStatement;
import com.intellij.lang.javascript.psi.ecmal4.JSQualifiedNamedElement;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceList;
import com.intellij.lang.javascript.psi.ecmal4.JSReferenceListMember;
import com.intellij.lang.javascript.psi.ecmal4.JSUseNamespaceDirective;
import com.intellij.lang.javascript.psi.ecmal4.XmlBackedJSClass;
import com.intellij.lang.javascript.psi.ecmal4.XmlBackedJSClassFactory;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.impl.JSReferenceExpressionImpl;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.resolve.JSImportHandlingUtil;
import com.intellij.lang.javascript.psi.resolve.JSInheritanceUtil;
import com.intellij.lang.javascript.psi.resolve.JSResolveResult;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.resolve.ResolveResultSink;
import com.intellij.lang.javascript.psi.resolve.SinkResolveProcessor;
import com.intellij.lang.javascript.psi.types.JSAnyType;
import com.intellij.lang.javascript.psi.util.JSDestructuringUtil;
import com.intellij.lang.javascript.psi.util.JSProjectUtil;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.refactoring.FormatFixer;
import com.intellij.lang.javascript.refactoring.changeSignature.JSChangeSignatureUtil;
import com.intellij.lang.javascript.types.TypeFromUsageDetector;
import com.intellij.lang.javascript.validation.fixes.BaseCreateMembersFix;
import com.intellij.lang.javascript.validation.fixes.ImplementMethodsFix;
import com.intellij.lang.javascript.validation.fixes.JSAttributeListWrapper;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.psi.PsiReference;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.ResolveState;
import com.intellij.psi.impl.source.PostprocessReformattingAspect;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.searches.ReferencesSearch;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlFile;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.refactoring.util.RefactoringUIUtil;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewUtil;
import com.intellij.util.Consumer;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.ObjectUtils;
import com.intellij.util.SmartList;
import com.intellij.util.ThreeState;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSRefactoringUtil {
  public static final String _PROTO = "__proto__";

  /**
   * Used by chooseOrCreateDirectoryForClass to assert that it runs on the dispatch thread.
   */
  private static final Logger LOG = Logger.getInstance("#com.intellij.lang.javascript.refactoring.util.JSRefactoringUtil");

  /**
   * Dispatches on the member's kind: a variable becomes a property signature and a function
   * becomes a method signature. Any other element, such as a class, gives null.
   */
  @Nullable
  public static JSPsiElementBase tryBuildInterfaceSignature(@NotNull final JSElementBase member) {
    if (member instanceof JSVariable) {
      return buildInterfaceProperty((JSVariable)member);
    }
    else if (member instanceof JSFunction) {
      return buildInterfaceSignature((JSFunction)member);
    }

    return null;
  }

  /**
   * Works on a copy, so the original variable is left unchanged. It adds an explicit type when
   * TypeScript allows one, drops the initializer, decorators and access modifier, and reparses the
   * result as the only member of a generated interface. Must not be called for ActionScript code,
   * as the assertion shows.
   */
  @NotNull
  public static TypeScriptPropertySignature buildInterfaceProperty(@NotNull JSVariable member) {
    assert !DialectDetector.isActionScript(member);
    // A variable inside a var statement is copied with its statement narrowed to that one
    // variable, so index 0 is always the copy of member. For example, member b in "var a, b" gives
    // the copy "var b".
    final JSVariable copy = member.getParent() instanceof JSVarStatement
                            ? getVarStatementCopy(member).getVariables()[0]
                            : (JSVariable)member.copy();
    // For a variable the type element is what gets checked, so an existing annotation is kept and
    // only an untyped TypeScript variable gets one.
    specifyInferredReturnTypeExplicitly(copy, copy.getTypeElement());
    removeInitializer(copy);
    removeDecorators(copy);
    // The wrapper gathers attribute changes, and applyTo writes them back into the copy's
    // attribute list.
    JSAttributeListWrapper attributeListWrapper = new JSAttributeListWrapper(copy);
    attributeListWrapper.removeAccessModifier();
    attributeListWrapper.applyTo(copy);
    // The original member, not the copy, is passed as context so the enclosing class and its type
    // parameters can be found.
    return buildInterfacePropertyFromText(member, copy.getText());
  }

  @NotNull
  public static TypeScriptPropertySignature buildInterfacePropertyFromText(@NotNull JSElement context, @NotNull String propertyText) {
    // Wraps the text in a generated interface that carries the enclosing class's type parameters,
    // and returns its first type member. The text must hold exactly one property, or the cast to a
    // property signature fails.
    final TypeScriptInterface clazz =
      (TypeScriptInterface)buildClassOrInterface(
        context, PsiTreeUtil.getParentOfType(context, JSClass.class),
        "interface",
        propertyText
      );

    return (TypeScriptPropertySignature)clazz.getBody().getTypeMembers()[0];
  }

  @NotNull
  public static JSFunction buildAbstractMethodSignature(@NotNull JSFunction method) {
    // Produces a body-less copy marked abstract, reparsed inside a generated class.
    return buildFunctionSignature(method, "class", attributes -> attributes.overrideModifier(JSAttributeList.ModifierType.ABSTRACT, true));
  }

  @NotNull
  public static JSFunction buildInterfaceSignature(@NotNull JSFunction method) {
    // Produces a body-less copy without an access modifier, reparsed inside a generated interface.
    return buildFunctionSignature(method, "interface", attributes -> attributes.removeAccessModifier());
  }

  @NotNull
  private static JSFunction buildFunctionSignature(@NotNull final JSFunction originalMethod,
                                                   final String classKeyword,
                                                   @NotNull final Consumer<? super JSAttributeListWrapper> configureAttributeList) {
    // Looked up on the original method, before copying, so the type parameters of the real
    // enclosing class can be carried into the generated class text.
    final JSClass containingClass = PsiTreeUtil.getParentOfType(originalMethod, JSClass.class);
    final JSFunction signature = (JSFunction)originalMethod.copy();
    // For TypeScript methods with no return type annotation, the inferred type is written out so
    // the signature stays typed once the body is gone.
    specifyInferredReturnTypeExplicitly(signature, signature.getReturnTypeElement());
    final JSBlockStatement block = signature.getBlock();

    // Deleting the body can leave trailing whitespace, which would otherwise sit before the
    // semicolon that buildClassOrInterface appends.
    if (block != null) block.delete();
    if (signature.getLastChild() instanceof PsiWhiteSpace) {
      signature.getLastChild().delete();
    }
    final JSAttributeListWrapper wrapper = new JSAttributeListWrapper(signature);
    // Final, override and async are cleared before the caller's own adjustment, which then sets
    // abstract or removes the access modifier.
    wrapper.overrideModifier(JSAttributeList.ModifierType.FINAL, false);
    wrapper.overrideModifier(JSAttributeList.ModifierType.OVERRIDE, false);
    wrapper.overrideModifier(JSAttributeList.ModifierType.ASYNC, false);
    configureAttributeList.consume(wrapper);
    wrapper.applyTo(signature);

    final DialectOptionHolder dialect = DialectDetector.dialectOfElement(signature);
    // Parameter default values and decorators are stripped only for TypeScript; other dialects
    // keep them in the signature text.
    if (dialect != null && dialect.isTypeScript) {
      for (JSParameter parameter : signature.getParameterVariables()) {
        removeInitializer(parameter);
      }
      removeDecorators(signature);
    }
    final JSClass clazz = buildClassOrInterface(originalMethod, containingClass, classKeyword, signature.getText());
    // The reparsed class holds only this one member, so looking it up by the copy's name finds it;
    // the assertion fails if it does not.
    return ObjectUtils.assertNotNull(clazz.findFunctionByName(signature.getName()));
  }

  /**
   * Builds keyword, " Foo ", optional type parameters, then the member in braces, with the file's
   * code-style semicolon. For example, "interface", "<T>" and "x: number" with ";" give "interface
   * Foo <T>{x: number;}", parsed with context as the resolve context.
   */
  @NotNull
  private static JSClass buildClassOrInterface(@NotNull JSElement context,
                                               @Nullable JSClass clazz,
                                               @NotNull String classKeyword, @NotNull String memberText) {
    String semicolon = JSCodeStyleSettings.getSemicolon(context.getContainingFile());
    StringBuilder dummyClassText = new StringBuilder();
    dummyClassText.append(classKeyword)
      .append(" Foo ");

    TypeScriptTypeParameterList typeParameterList =
      clazz instanceof TypeScriptTypeParameterListOwner ? ((TypeScriptTypeParameterListOwner)clazz).getTypeParameterList() : null;
    if (typeParameterList != null) {
      dummyClassText.append(typeParameterList.getText());
    }

    dummyClassText.append("{")
      .append(memberText)
      .append(semicolon)
      .append("}");
    return JSPsiElementFactory.createJSClass(dummyClassText.toString(), context);
  }



  /**
   * Deletes the range from the "=" through the initializer, so "x: number = 5" becomes "x:
   * number". If there is no initializer, or the token before it (skipping whitespace and comments)
   * is not "=", nothing changes.
   */
  public static void removeInitializer(@NotNull final JSInitializerOwner variable) {
    final JSExpression initializer = variable.getInitializer();
    PsiElement eqSign = initializer != null ? PsiTreeUtil.skipWhitespacesAndCommentsBackward(initializer) : null;
    if (initializer != null && eqSign != null && eqSign.getNode().getElementType() == JSTokenTypes.EQ) {
      variable.deleteChildRange(eqSign, initializer);
    }
  }

  /**
   * Deletes each decorator in the member's attribute list; a member with no attribute list is left
   * as it is.
   */
  private static void removeDecorators(@NotNull final JSAttributeListOwner copy) {
    JSAttributeList attributeList = copy.getAttributeList();
    if (attributeList != null) {
      for (ES6Decorator decorator : attributeList.getDecorators()) {
        decorator.delete();
      }
    }
  }

  /**
   * Applies only to TypeScript members that have no type declaration and may carry a return type
   * annotation. The type comes from usage detection, falling back to any, and is written in its
   * shortest form valid at the member's place.
   */
  private static void specifyInferredReturnTypeExplicitly(@NotNull final JSNamedElement member, @Nullable PsiElement typeDeclaration) {
    final DialectOptionHolder dialect = DialectDetector.dialectOfElement(member);
    if (dialect != null &&
        dialect.isTypeScript &&
        typeDeclaration == null &&
        !TypeScriptPsiUtil.returnTypeAnnotationForbidden(member)) {

      final JSType inferredType = ObjectUtils.coalesce(TypeFromUsageDetector.detectTypeFromUsage(member), JSAnyType.get(member, true));
      setType(member, TypeScriptUtil.getShortestTypeNameInContext(inferredType, member));
    }
  }

  /**
   * Finds the entry in refList that resolves to aClass's qualified name and removes it. Files
   * recognised as implements attributes are edited through their XML-backed owner class; otherwise
   * a FirstLinebreak fixer is queued before the reference is deleted. Returns the removed text so
   * it can be passed back to addToSupersList, or null if nothing matched.
   */
  @Nullable
  public static String removeFromReferenceList(@NotNull final JSReferenceList refList,
                                               @NotNull final JSClass aClass,
                                               @NotNull final Collection<? super FormatFixer> formatters) {
    final JSReferenceExpression ref = findReferenceToClass(refList, aClass);
    if (ref != null) {
      String refText = ref.getText();
      if (XmlBackedJSClassImpl.isImplementsAttribute(
        (JSFile)refList.getContainingFile())
      ) {
        final XmlBackedJSClassImpl parent = (XmlBackedJSClassImpl)JSResolveUtil.findParentClass((JSFile)refList.getContainingFile());
        parent.removeFromImplementsList(refText);
      }
      else {
        // The fixer target is widened by getElementToFormat, so removing the only entry formats
        // around the whole list.
        formatters.add(FormatFixer.create(getElementToFormat(ref), FormatFixer.Mode.FirstLinebreak));
        ref.delete();
      }
      return refText;
    }
    return null;
  }

  @Nullable
  private static JSReferenceExpression findReferenceToClass(@NotNull JSReferenceList refList, @NotNull JSClass aClass) {
    // A class without a qualified name cannot match any entry, so nothing is found.
    String name = aClass.getQualifiedName();
    if (name == null) return null;

    return findReferenceToClass(refList, name);
  }

  @Nullable
  private static JSReferenceExpression findReferenceToClass(@NotNull JSReferenceList refList, @NotNull String name) {
    // Each reference's text is resolved through the imports visible at the list. For example,
    // "IFoo" with an import of a.b.IFoo resolves to "a.b.IFoo" and matches that name. Expressions
    // that are not references are skipped.
    final JSExpression[] expressions = refList.getExpressions();
    if (expressions.length == 0) return null;

    for (JSExpression expression : expressions) {
      if (expression instanceof JSReferenceExpression) {
        final String typeName = JSImportHandlingUtil.resolveTypeName(expression.getText(), refList);
        if (name.equals(typeName)) {
          return (JSReferenceExpression)expression;
        }
      }
    }

    return null;
  }

  /**
   * A null refText, as returned by removeFromReferenceList when nothing matched, makes this a
   * no-op. XML-backed classes get the text added to their implements list; other classes get a
   * parsed reference added to the right list.
   */
  public static void addToSupersList(@NotNull JSClass clazz, @Nullable String refText, boolean isInterface) {
    if(refText == null) return;

    if (clazz instanceof XmlBackedJSClassImpl) {
      final XmlBackedJSClassImpl xmlBackedJSClass = (XmlBackedJSClassImpl)clazz;
      xmlBackedJSClass.addToImplementsList(refText);
    }
    else {
      // Interfaces always extend. A class extends when given a class and implements when given an
      // interface; for example, a class given an interface gets an implements entry.
      final boolean addToExtends = clazz.isInterface() || !isInterface;
      final JSReferenceList existing = addToExtends ? clazz.getExtendsList() : clazz.getImplementsList();
      // The duplicate check compares refText with each entry's resolved qualified name, so it only
      // catches repeats when refText is written fully qualified.
      if (existing != null && findReferenceToClass(existing, refText) != null) {
        return; // target already extends what we supposed to add
      }

      // Parsing a throwaway class declaration is how a well-formed reference list node is obtained
      // for insertion.
      final String text = "class Foo " + (addToExtends ? "extends " : "implements ") + refText;
      final JSClass c = JSPsiElementFactory.createJSClass(text, clazz);
      final JSReferenceList newReferenceList = addToExtends ? c.getExtendsList() : c.getImplementsList();
      if (newReferenceList == null) return;

      if (existing != null) {
        // A comma is needed only when the list already has entries; an empty existing list takes
        // the new reference directly.
        if (existing.getExpressions().length > 0) {
          existing.addAfter(JSChangeUtil.createCommaPsiElement(existing), existing.getLastChild());
        }

        existing.addAfter(newReferenceList.getExpressions()[0], existing.getLastChild());
      }
      else {
        // With no list of this kind yet, the new list goes after the first of these that exists:
        // the extends list (so implements follows extends), the type parameters, the name, then
        // the class or interface keyword.
        final PsiElement typeParameterList =
          clazz instanceof TypeScriptTypeParameterListOwner ? ((TypeScriptTypeParameterListOwner)clazz).getTypeParameterList() : null;
        final ASTNode keywordNode = clazz.getNode().findChildByType(
          clazz.isInterface() ? JSTokenTypes.INTERFACE_KEYWORD : JSTokenTypes.CLASS_KEYWORD);
        final List<PsiElement> candidates = Arrays.asList(new PsiElement[]{
          clazz.getExtendsList(),
          typeParameterList, clazz.getNameIdentifier(),
          keywordNode != null ? keywordNode.getPsi() : null
        });
        clazz.addAfter(newReferenceList, ObjectUtils.coalesce(candidates));
      }
    }
  }

  /**
   * @param force if false, qualify only if there was explicit qualification (i.e. broken code)
   */
  public static void makeQualified(@NotNull JSReferenceExpression refExpr, @Nullable JSQualifiedNamedElement to, boolean force) {
    // With a target and no qualifier, a qualifier and dot are spliced in front first. Then the
    // qualifier is bound to the target's qualified name, after its own qualifiers are stripped.
    // With a null target, any qualifier and its dot are deleted, so "a.b.foo" becomes "foo".
    JSExpression qualifier = refExpr.getQualifier();

    if (to != null) {
      if (qualifier == null) {
        // insert a placeholder qualifier taken from a dummy expression
        qualifier = JSPsiElementFactory.createJSExpression("IntellijIDEARulezz.IntellijIDEARulezz", refExpr);
        // The first child of the parsed "X.X" expression is its qualifier and the next sibling is
        // the dot; both are inserted before the reference's first child, and the returned first
        // added element becomes the new qualifier.
        qualifier = (JSExpression)refExpr.addRangeBefore(qualifier.getFirstChild(),
                                                         qualifier.getFirstChild().getNextSibling(),
                                                         refExpr.getFirstChild()
        );
      }

      // Right after the splice the qualifier is always a reference, so force only matters for an
      // existing qualifier that is not a reference.
      if (force || qualifier instanceof JSReferenceExpression) {
        if (qualifier instanceof JSReferenceExpression) {
          // break qualifier reference further
          makeQualified((JSReferenceExpression)qualifier, null, false);
          JSReferenceExpressionImpl.bindToElement((JSReferenceExpression)qualifier, to.getQualifiedName(), to, true);
        }
        else {
          // A non-reference qualifier is deleted first, then the method runs again without force,
          // which splices in a fresh qualifier and binds it.
          makeQualified(refExpr, null, false); // break entire reference to N references
          makeQualified(refExpr, to, false);
        }
      }
    }
    else if (qualifier != null) {
      // The deletion runs through the dot after the qualifier; if no dot follows, only the
      // qualifier is removed.
      PsiElement rangeEnd = PsiTreeUtil.findSiblingForward(qualifier, JSTokenTypes.DOT, null);
      if (rangeEnd == null) rangeEnd = qualifier;

      refExpr.deleteChildRange(qualifier, rangeEnd);
    }
  }

  /**
   * The check is not strict, so an element that is itself in ancestors counts as a child.
   */
  public static boolean isChildOfAny(PsiElement element, final Collection<? extends PsiElement> ancestors) {
    for (PsiElement ancestor : ancestors) {
      if (PsiTreeUtil.isAncestor(ancestor, element, false)) return true;
    }
    return false;
  }

  /**
   * True when place lies inside one of the moved members, since they will end up in the target.
   * Otherwise true when place is in targetClass or, with includeSubclasses, in a subclass of it. A
   * null target or a place outside any class gives false unless place is inside a moved member.
   */
  public static boolean isOrWillBeInTargetClass(final PsiElement place,
                                                final Collection<? extends PsiElement> membersToMove,
                                                @Nullable final JSClass targetClass,
                                                final boolean includeSubclasses) {
    if (isChildOfAny(place, membersToMove)) return true;
    final JSClass clazz = JSResolveUtil.getClassOfContext(place);
    if (clazz != null && targetClass != null) {
      return targetClass.equals(clazz)
             ||
             (includeSubclasses && JSInheritanceUtil.isParentClass(clazz, targetClass));
    }
    else {
      return false;
    }
  }

  /**
   * Returns a copy of member's var statement that holds only the copy of member; the original
   * statement is unchanged. The index is found by position among the original's variables and
   * reused on the copy.
   */
  public static JSVarStatement getVarStatementCopy(@NotNull final JSVariable member) {
    int index = 0;
    for (JSVariable variable : PsiTreeUtil.getChildrenOfType(member.getParent(), JSVariable.class)) {
      if (member == variable) break;
      index++;
    }

    JSVarStatement result = (JSVarStatement)member.getParent().copy();
    JSVariable[] newVars = PsiTreeUtil.getChildrenOfType(result, JSVariable.class);
    JSVariable newVar = newVars[index];
    // Children are read again after each delete. For example, keeping b in "var a, b, c": a is
    // deleted first, then, with b in front, c is deleted, leaving "var b".
    while (newVars.length > 1) {
      if (newVars[0] != newVar) {
        newVars[0].delete();
      }
      else {
        newVars[1].delete();
      }
      newVars = PsiTreeUtil.getChildrenOfType(result, JSVariable.class);
    }

    return result;
  }


  /**
   * Turns one reference to a moved member into a usage record, or null when no record is needed.
   * Only reference expressions are handled.
   */
  @Nullable
  private static JSMemberUsageInfo getUsage(JSAttributeListOwner member,
                                            PsiReference psiReference,
                                            final Collection<? extends JSAttributeListOwner> membersToMove,
                                            final JSClass targetClass) {
    final PsiElement ref = psiReference.getElement();
    if (!(ref instanceof JSReferenceExpression)) return null;

    final JSReferenceExpression refExpr = (JSReferenceExpression)ref;
    JSExpression qualifier = refExpr.getQualifier();

    if (isOrWillBeInTargetClass(refExpr, membersToMove, targetClass, true)) {
      // A reference that will sit in the target class or a subclass but outside the moved members
      // is recorded without the target class.
      if (!isChildOfAny(refExpr, membersToMove)) {
        return new JSMemberUsageInfo(
          member,
          refExpr,
          null,
          psiReference
        );
      }
      else if (qualifier instanceof JSReferenceExpression && ((JSReferenceExpression)qualifier).isReferenceTo(
        JSUtils.getMemberContainingClass(member))) {
        return new JSMemberUsageInfo(
          member,
          refExpr,
          null,
          psiReference
        );
      }
      else {
        return null;
      }
    }
    else {
      // References that will stay outside the target hierarchy are recorded with targetClass.
      return new JSMemberUsageInfo(
        member,
        refExpr, targetClass,
        psiReference
      );
    }
  }

  /**
   * Searches references of every member, classifies each with getUsage against the whole moved
   * set, and removes duplicated usages before returning.
   */
  public static UsageInfo[] getUsages(Collection<? extends JSAttributeListOwner> members, final JSClass targetClass) {
    List<UsageInfo> usagesList = new ArrayList<UsageInfo>();
    for (JSAttributeListOwner member : members) {
      for (PsiReference psiReference : ReferencesSearch.search(member)) {
        final JSMemberUsageInfo usage = getUsage(member, psiReference, members, targetClass);
        if (usage != null) {
          usagesList.add(usage);
        }
      }
    }
    UsageInfo[] usageInfos = usagesList.toArray(UsageInfo.EMPTY_ARRAY);
    usageInfos = UsageViewUtil.removeDuplicatedUsages(usageInfos);
    return usageInfos;
  }

  /**
   * Resolves the namespace reference in the element's attribute list. Returns null when there is
   * no attribute list, no namespace reference, or the reference does not resolve to a namespace
   * declaration.
   */
  @Nullable
  public static JSNamespaceDeclaration getNamespace(final PsiElement element) {
    if (element instanceof JSAttributeListOwner) {
      final JSAttributeList attributeList = ((JSAttributeListOwner)element).getAttributeList();
      if (attributeList != null) {
        final JSReferenceExpression namespaceRef = attributeList.getNamespaceElement();
        if (namespaceRef != null) {
          final PsiElement namespace = namespaceRef.resolve();
          if (namespace instanceof JSNamespaceDeclaration) {
            return (JSNamespaceDeclaration)namespace;
          }
        }
      }
    }
    return null;
  }

  /**
   * Runs after members move, in this order: optimise the source file's imports; import the target
   * into each file with external usages; add use-namespace directives and imports to the target's
   * file. Every step collects fixers without formatting, and only with allowFormat are they
   * applied here; otherwise the caller keeps the list.
   */
  public static void postProcess(@Nullable PsiElement sourceClassOrFile,
                                 final JSQualifiedNamedElement targetClass,
                                 final Collection<? extends PsiFile> filesWithExternalUsages,
                                 final Collection<String> importsInTargetFile,
                                 final Collection<String> namespacesInTargetFile,
                                 final List<FormatFixer> postponedFormatters,
                                 final boolean allowFormat,
                                 final boolean forceOptimizeImports) {

    if (sourceClassOrFile != null) {
      PsiFile sourceFile;
      if (sourceClassOrFile instanceof JSClass) {
        // For an XML-backed class the file is taken from the class's parent rather than from the
        // class itself.
        sourceFile = (sourceClassOrFile instanceof XmlBackedJSClass) ? sourceClassOrFile.getParent().getContainingFile() : sourceClassOrFile.getContainingFile();
      }
      else {
        sourceFile = (PsiFile)sourceClassOrFile;
      }
      postponedFormatters.addAll(ECMAScriptImportOptimizer.executeNoFormat(sourceFile));
    }

    final String targetFqn = targetClass.getQualifiedName();
    String targetPackageName = StringUtil.getPackageName(targetFqn);
    // A target with no package part needs no import anywhere. For example, "a.b.C" gives package
    // "a.b" and is imported, while a plain "C" skips the loop.
    if (targetPackageName.length() > 0) {
      for (PsiFile file: filesWithExternalUsages) {
        // JavaScript files are located by their package statement; any other file is treated as
        // XML and located by its XML-backed class.
        final JSQualifiedNamedElement place = file instanceof JSFile ? JSPsiImplUtils.findPackageStatement((JSFile)file)
          : XmlBackedJSClassFactory.getXmlBackedClass((XmlFile)file);
        if (place != null) {
          String placeFqn = place.getQualifiedName();
          // An import is added when the place's package differs from the target's or the place has
          // no qualified name. For example, a place in "a.b.D" with target "a.b.C" needs none,
          // though its imports are still optimised.
          if (placeFqn == null || !targetPackageName.equals(StringUtil.getPackageName(placeFqn))) {
            ImportUtils.insertImportStatements(place, Collections.singletonList(targetFqn));
          }

          postponedFormatters.addAll(ECMAScriptImportOptimizer.executeNoFormat(file));
        }
      }
    }

    postponedFormatters.addAll(addUseNamespaceDirectives(targetClass, namespacesInTargetFile));

    // Imports for the target's own file are added only when some were gathered or
    // forceOptimizeImports is set.
    if (!importsInTargetFile.isEmpty() || forceOptimizeImports) {
      PsiFile file = targetClass.getContainingFile();
      ImportUtils.insertImportStatements(targetClass, importsInTargetFile);
      postponedFormatters.addAll(ECMAScriptImportOptimizer.executeNoFormat(file));
    }

    if (allowFormat) {
      format(postponedFormatters);
    }
  }

  /**
   * Adds a use-namespace directive for each requested namespace not already used in the target's
   * container, and returns one Reformat fixer over the added directives. The namespaces collection
   * is modified: already-used names are removed from it, so the caller must pass a modifiable
   * collection.
   */
  public static Collection<FormatFixer> addUseNamespaceDirectives(JSQualifiedNamedElement targetClass, final Collection<String> namespaces) {
    if (namespaces.isEmpty()) return Collections.emptyList();

    JSElement container = targetClass;
    // A class declared directly inside a package statement keeps its directives at package level.
    if (container.getParent() instanceof JSPackageStatement) {
      container = (JSElement)container.getParent();
    }

    // PsiTreeUtil.getChildrenOfType returns null when there are no such children, hence the null
    // check.
    JSUseNamespaceDirective[] existing = PsiTreeUtil.getChildrenOfType(container, JSUseNamespaceDirective.class);
    if (existing != null) {
      for (JSUseNamespaceDirective directive : existing) {
        final JSReferenceExpression ref = directive.getNamespaceReference();
        if (ref != null) {
          final PsiElement resolved = ref.resolve();
          if (resolved instanceof JSNamespaceDeclaration) {
            String qName = ((JSNamespaceDeclaration)resolved).getQualifiedName();

            for (Iterator<String> i = namespaces.iterator(); i.hasNext();) {
              if (qName.equals(i.next())) {
                i.remove();
                // Once every requested namespace already exists, nothing is added and no fixer is
                // returned.
                if (namespaces.isEmpty()) return Collections.emptyList();
              }
            }
          }
        }
      }
    }

    final List<String> sortedNamespaces = new ArrayList<String>(namespaces);
    // Sorted in descending order of short name, but each directive is inserted before the one
    // added before it, so the file ends up ascending. For example, Z, Y, X are added as Z, then Y
    // before Z, then X before Y, giving X, Y, Z.
    Collections.sort(sortedNamespaces, (o1, o2) -> - StringUtil.getShortName(o1).compareTo(StringUtil.getShortName(o2)));

    PsiElement anchor = getImportDirectiveAnchor(container);
    PsiElement firstAdded = null;
    PsiElement lastAdded = null;
    Collection<FormatFixer> formatters = new ArrayList<FormatFixer>();

    for (String namespace : sortedNamespaces) {
      String text = "use namespace " + namespace +
                    JSCodeStyleSettings.getSemicolon(targetClass.getContainingFile());
      PsiElement newDirective =
        JSChangeUtil.createJSTreeFromText(targetClass.getProject(), text, JavaScriptSupportLoader.ECMA_SCRIPT_L4).getPsi();

      final PsiElement added = container.addBefore(newDirective, anchor);
      if (firstAdded == null) firstAdded = added;
      anchor = lastAdded = added;
    }
    formatters.add(FormatFixer.create(firstAdded, lastAdded, FormatFixer.Mode.Reformat));

    return formatters;
  }

  /**
   * Starts at the first child of the first script tag for XML-backed classes, or at the
   * container's left brace otherwise. It moves forward past whitespace, import statements and
   * anything that is not a source element, the brace included, and stops at the first source
   * element, so new directives go after the imports.
   */
  private static PsiElement getImportDirectiveAnchor(JSElement targetClass) {
    PsiElement anchor;

    if (targetClass instanceof XmlBackedJSClassImpl) {
      anchor = ((XmlBackedJSClassImpl)targetClass).findFirstScriptTag().getFirstChild();
    }
    else {
      anchor = ImportUtils.findLBrace(targetClass);
    }

    while (anchor instanceof PsiWhiteSpace ||
           anchor instanceof JSImportStatement ||
           !(anchor instanceof JSSourceElement)) {
      anchor = anchor.getNextSibling();
    }
    return anchor;
  }

  /**
   * Fixers are passed through FormatFixer.merge before all are applied in one pass.
   */
  public static void format(List<? extends FormatFixer> postponedFormatters) {
    postponedFormatters = FormatFixer.merge(postponedFormatters);
    FormatFixer.fixAll(postponedFormatters);
  }

  /**
   * Widens the element to what disappears with it: the whole var statement when the variable is
   * its only one, or the whole reference list when the reference is its only entry. Any other
   * element is returned unchanged.
   */
  public static PsiElement getElementToFormat(PsiElement element) {
    if (element instanceof JSVariable && ((JSVarStatement)element.getParent()).getVariables().length == 1) {
      element = element.getParent();
    }
    else if (element instanceof JSReferenceExpression && element.getParent() instanceof JSReferenceListMember) {
      JSReferenceListMember member = (JSReferenceListMember)element.getParent();
      if (((JSReferenceList)member.getParent()).getExpressions().length == 1) {
        element = member.getParent();
      }
    }
    return element;
  }

  /**
   * Collects the types in the method's signature that need a qualified name, maps each short name
   * to its resolved name, and has ImplementMethodsFix build the text. The result is parsed as a
   * standalone ECMAScript L4 function.
   */
  public static JSFunction buildImplementationMethod(JSFunction method, JSClass targetClass) {
    final MultiMap<String, String> types = MultiMap.createSet();
    for (String type : BaseCreateMembersFix.getFunctionTypes(method)) {
      String resovled = JSImportHandlingUtil.resolveTypeName(type, method);
      // An unqualified type that resolves to itself is left out. For example, "Event" resolving to
      // "a.b.Event" is stored as Event -> a.b.Event, while an unresolved "Foo" is skipped.
      if (type.indexOf('.') == -1 && resovled.equals(type)) {
        continue;
      }
      types.putValue(JSResolveUtil.getShortTypeName(type, false), resovled);
    }

    ImplementMethodsFix fix = new ImplementMethodsFix(targetClass);
    final String text = fix.buildFunctionText(method, types);
    final PsiElement element =
      JSChangeUtil.createJSTreeFromText(method.getProject(), text, JavaScriptSupportLoader.ECMA_SCRIPT_L4).getPsi();
    return (JSFunction)element;
  }

  /**
   * Queues FirstLinebreak fixers for the places in sourceClass where moved members are removed.
   * The conditions say which members keep their documentation; for the others, the doc comment is
   * also counted as removed.
   */
  public static void addRemovalFormatters(JSClass sourceClass, final Collection<? extends PsiElement> movedMembers,
                                           final Condition<? super JSFunction> withMethodsAsdoc,
                                           final Condition<? super JSVariable> withFieldsAsdoc,
                                           final List<? super FormatFixer> result) {

    Collection<PsiElement> removed = new ArrayList<PsiElement>();

    for (PsiElement element : movedMembers) {
      if (element instanceof JSFunction && !withMethodsAsdoc.value((JSFunction)element) ||
          element instanceof JSVariable && !withFieldsAsdoc.value((JSVariable)element)) {
        PsiElement comment = findDocComment(element);
        if (comment != null) removed.add(comment);
      }
      // The element's enclosing statement or list is recorded, so it matches the children that
      // processParent compares against.
      removed.add(getElementToFormat(element));
    }

    // An XML-backed class holds its code in injected files, so each one is scanned on its own.
    if (sourceClass instanceof XmlBackedJSClassImpl) {
      ((XmlBackedJSClassImpl)sourceClass).processInjectedFiles(jsFile -> {
        processParent((JSFile)jsFile, movedMembers, result, removed);
        return true;
      });
    }
    else {
      processParent(sourceClass, movedMembers, result, removed);
    }
  }

  /**
   * Groups consecutive removed children, ignoring whitespace between them, into ranges, each with
   * one fixer. For example, children A removed, whitespace, B removed, C kept, D removed give the
   * ranges A..B and D..D.
   */
  private static void processParent(PsiElement parent, Collection<? extends PsiElement> movedMembers, List<? super FormatFixer> result, Collection<PsiElement> removed) {
    PsiElement from=null, to=null;
    for(PsiElement e = parent.getFirstChild(); e != null; e = e.getNextSibling()) {
      boolean elementWillBeRemoved;
      // A var statement counts as removed only when every one of its variables is among the moved
      // members, whatever the removed collection holds.
      if (e instanceof JSVarStatement) {
        elementWillBeRemoved = true;
        for(JSVariable var:((JSVarStatement)e).getVariables()) {
          if (!movedMembers.contains(var)) {
            elementWillBeRemoved = false;
            break;
          }
        }
      } else {
        elementWillBeRemoved = removed.contains(e);
      }
      if (elementWillBeRemoved) {
        if (from == null) from = e;
        to = e;
      } else if (!(e instanceof PsiWhiteSpace)) {
        if (from != null) {
          result.add(FormatFixer.create(from,to, FormatFixer.Mode.FirstLinebreak));
          to = null;
          from = null;
        }
      }
    }
    if (from != null) {
      result.add(FormatFixer.create(from,to, FormatFixer.Mode.FirstLinebreak));
    }
  }

  public static void deleteWithNoPostponedFormatting(final PsiElement toDelete) {
    // Postponed reformatting is turned off only for this delete, so the deletion does not trigger
    // reformatting of its own.
    PostprocessReformattingAspect.getInstance(toDelete.getProject()).disablePostprocessFormattingInside(() -> toDelete.delete());
  }

  /**
   * Finds the element a preceding comment would attach to and returns that comment only if it is a
   * JSDoc comment; plain comments or no comment give null.
   */
  public static PsiElement findDocComment(PsiElement element) {
    PsiElement elementForWhichPreviousCommentWillBeSearched = JSDocumentationProvider.findElementForWhichPreviousCommentWillBeSearched(
      element,
      null
    );
    if (elementForWhichPreviousCommentWillBeSearched == null) return null;
    final PsiElement comment = JSDocumentationUtils.findDocComment(elementForWhichPreviousCommentWillBeSearched);
    return (comment instanceof JSDocComment) ? comment : null;
  }

  /**
   * Returns an error message when the directory already has a JavaScript, MXML or FXG file whose
   * name without extension equals className; otherwise null. Files of other types with the same
   * base name do not conflict.
   */
  @Nullable
  private static String checkCanCreateFile(final PsiDirectory directory, final String className) {
    for(VirtualFile file:directory.getVirtualFile().getChildren()) {
      if (!className.equals(file.getNameWithoutExtension())) continue;

      if (FileTypeManager.getInstance().isFileOfType(file, JavaScriptSupportLoader.JAVASCRIPT) ||
          JavaScriptSupportLoader.isMxmlOrFxgFile(file)) {
        return JSBundle.message(
          "directory.already.contains.file",
          directory.getVirtualFile().getPresentableUrl(),
          file.getName()
        );
      }
    }
    return null;
  }

  /**
   * Picks where a new member goes among the direct children of membersHolder and says whether it
   * goes before (true) or after (false) the anchor. Fields are placed before the first function;
   * other members go after the last field, function or skip token, or before the closing brace.
   * Returns null when there is no left brace or nothing follows the chosen anchor.
   */
  @Nullable
  private static Pair<PsiElement, Boolean> getMemberInsertionAnchor(@NotNull PsiElement membersHolder,
                                                                    @NotNull Condition<? super PsiElement> isFunction,
                                                                    @NotNull Condition<? super PsiElement> isField,
                                                                    @NotNull Condition<? super PsiElement> toSkip, boolean forField) {
    PsiElement result;

    if (membersHolder instanceof XmlBackedJSClassImpl) {
      final XmlBackedJSClassImpl xmlBackedJSClass = (XmlBackedJSClassImpl)membersHolder;
      // For XML-backed classes the first script tag is created if missing, and its first child
      // stands in for the left brace.
      result = xmlBackedJSClass.createOrGetFirstScriptTag().getFirstChild();
    }
    else {
      final ASTNode lBrace = membersHolder.getNode().findChildByType(JSTokenTypes.LBRACE);
      result = lBrace != null ? lBrace.getPsi() : null;
    }

    if (result == null) return null;

    for (PsiElement e = result; e != null; e = skipWhitespaces(e, true)) {
      boolean isSkip = toSkip.value(e);
      if (isSkip) {
        result = e;
      }
      else if (isFunction.value(e)) {
        // For example, adding a field to "{ var a; function f(){} }" returns f with true, so the
        // field goes in just before f.
        if (forField) return Pair.create(e, true);
        result = e;
      }
      else if (isField.value(e)) {
        result = e;
      }
    }

    PsiElement next = skipWhitespaces(result, true);
    if (next == null) return null;

    // When the last matched member is followed by the closing brace, inserting before the brace
    // keeps the new member inside the body; adding a method to that same example gives the brace
    // with true.
    if (next.getNode().getElementType() == JSTokenTypes.RBRACE) {
      return Pair.create(next, true);
    }

    return Pair.create(result, false);
  }

  /**
   * Returns the nearest sibling in the given direction that is not whitespace, or null at the end.
   * The starting element is never returned, and comments are not skipped.
   */
  @Nullable
  public static PsiElement skipWhitespaces(PsiElement element, boolean forward) {
    element = forward ? element.getNextSibling() : element.getPrevSibling();

    while (element instanceof PsiWhiteSpace) {
      element = forward ? element.getNextSibling() :  element.getPrevSibling();
    }
    return element;
  }

  public static PsiElement addMemberToTargetClass(@NotNull JSClass clazz, @NotNull PsiElement element) {
    // Members of a TypeScript interface are added to its body, not to the interface element
    // itself.
    return addMemberToMemberHolder(clazz, element, clazz instanceof TypeScriptInterface ? ((TypeScriptInterface)clazz).getBody() : clazz);
  }

  public static PsiElement addMemberToMemberHolder(@NotNull PsiElement originalContext, @NotNull PsiElement element, PsiElement membersHolder) {
    // Whether the new element passes the field filter decides the forField mode: var statements
    // and property signatures are inserted before the first function.
    Condition<PsiElement> fieldFilter = candidate -> candidate instanceof JSVarStatement || candidate instanceof TypeScriptPropertySignature;
    // In an interface, any type member other than a property signature counts as a function;
    // elsewhere only JSFunction does.
    final Condition<PsiElement> functionFilter = candidate -> originalContext instanceof TypeScriptInterface
                                                              ? candidate instanceof TypeScriptTypeMember &&
                                                                !(candidate instanceof TypeScriptPropertySignature)
                                                              : candidate instanceof JSFunction;
    final Condition<PsiElement> toSkip = candidate -> {
      // In interfaces and object literals, comma and semicolon separators are treated as skip
      // tokens, so the anchor moves past the separator after the last member.
      if ((originalContext instanceof TypeScriptInterface) || (originalContext instanceof JSObjectLiteralExpression)) {
        final IElementType elementType = candidate.getNode().getElementType();
        return elementType == JSTokenTypes.COMMA || elementType == JSTokenTypes.SEMICOLON;
      }
      return false;
    };
    Pair<PsiElement, Boolean> anchor =
      getMemberInsertionAnchor(membersHolder, functionFilter, fieldFilter, toSkip, fieldFilter.value(element));

    // With no anchor, for example no left brace, the element is simply appended to the holder.
    if (anchor == null) return membersHolder.add(element);
    if (anchor.second) {
      return membersHolder.addBefore(element, anchor.first);
    }
    else {
      return membersHolder.addAfter(element, anchor.first);
    }
  }

  public static void handleDocCommentAndFormat(PsiElement newImmediateMember, List<? super FormatFixer> postponedFormatters) {
    // When whitespace follows the new member, the Reformat range runs through it, so the gap to
    // the next element is fixed as well.
    PsiElement reformatTo = newImmediateMember.getNextSibling() instanceof PsiWhiteSpace ? newImmediateMember.getNextSibling() : newImmediateMember;

    postponedFormatters.add(FormatFixer.create(newImmediateMember, reformatTo, FormatFixer.Mode.Reformat));
  }

  @Nullable
  public static PsiElement createTypeElement(@NotNull String type, @NotNull PsiElement context) {
    return JSChangeUtil.tryCreateTypeElement(type, context);
  }

  /**
   * Sets or, for a null or empty type, removes a type annotation. Functions get their return type
   * changed. A sole arrow parameter without parentheses is first put in parentheses. Type
   * declaration owners then get the annotation placed after their name or destructuring target.
   */
  public static void setType(@NotNull JSElement declaration, @Nullable String type) {
    if (declaration instanceof JSFunction) {
      setFunctionReturnType((JSFunction)declaration, type);
    }
    if (declaration instanceof JSParameterListElement) {
      final PsiElement parent = JSDestructuringUtil.getParentSkippingDestructuring(declaration);
      // a single parameter without parentheses gets a parenthesized parameter list first
      if (parent instanceof JSParameterList && JSFunctionsRefactoringUtil.noBracesAroundSingleParameter((JSParameterList)parent)) {
        // The parameter text is reparsed as "function f(x) {}" and that parameter list replaces
        // the bare one; declaration then points at the new parameter. For example, "x => x"
        // becomes "(x) => x" before it gets its type.
        final JSFunctionDeclaration functionDeclaration = JSPsiElementFactory.createJSSourceElement("function f(" + declaration.getText() + ") {}", parent, JSFunctionDeclaration.class);
        final JSParameterList newList = (JSParameterList) parent.replace(Objects.requireNonNull(functionDeclaration.getParameterList()));
        declaration = newList.getParameters()[0];
      }
    }
    if (declaration instanceof JSTypeDeclarationOwner) {
      PsiElement anchor = declaration instanceof PsiNameIdentifierOwner ? ((PsiNameIdentifierOwner)declaration).getNameIdentifier()
                          : declaration instanceof JSDestructuringElement ? ((JSDestructuringElement)declaration).getTarget() : null;
      setType(declaration, type, ((JSTypeDeclarationOwner)declaration).getTypeElement(), anchor);
    }
  }



  /**
   * When a type is added to an arrow function, its parameter list is parenthesised if needed and
   * the annotation is placed after it. Removing a type leaves the parentheses as they are.
   */
  public static void setFunctionReturnType(@NotNull final JSFunction declaration, @Nullable String type) {
    JSParameterList parameterList = declaration.getParameterList();
    if (type != null && declaration.isArrowFunction() && parameterList != null) {
      parameterList = JSChangeSignatureUtil.addParenthesesIfNeeded(parameterList);
    }
    setType(declaration, type, declaration.getReturnTypeElement(), parameterList);
  }

  /**
   * Does nothing in dialects without type annotations. A null or empty type deletes from the
   * previous non-whitespace sibling through the type element, so "x: number" becomes "x".
   * Otherwise the type is parsed, and the assertion fails if it cannot be; an existing element is
   * replaced, or a new one is inserted after the anchor.
   */
  private static void setType(@NotNull final JSElement target, @Nullable String type,
                              @Nullable PsiElement existingTypeElement, @Nullable PsiElement insertionAnchor) {
    if (!DialectDetector.hasFeature(target, JSLanguageFeature.TYPES)) return;

    if (StringUtil.isEmpty(type)) {
      if (existingTypeElement != null) {
        PsiElement deleteFrom = existingTypeElement.getPrevSibling();
        while (deleteFrom instanceof PsiWhiteSpace) {
          deleteFrom = deleteFrom.getPrevSibling();
        }
        target.deleteChildRange(deleteFrom, existingTypeElement);
      }
    }
    else {
      PsiElement newTypeElement = JSChangeUtil.tryCreateTypeElement(type, target);
      assert newTypeElement != null: String.format("Could not parse type from '%s'", type);
      if (existingTypeElement != null) {
        existingTypeElement.replace(newTypeElement);
      }
      else {
        // The range starts at the token before the parsed type element, skipping whitespace and
        // comments, so the separator in front of the type is inserted along with it.
        target.addRangeAfter(PsiTreeUtil.skipWhitespacesAndCommentsBackward(newTypeElement), newTypeElement, insertionAnchor);
      }
    }
  }

  /**
   * Empty text is accepted exactly when allowEmpty is set. "void" and "*" are always accepted, and
   * "..." only with allowEllipsis. Generic forms are accepted only when their elementType part is
   * "Vector", and then the genericType part is what must resolve. All other text must resolve as a
   * type at context.
   */
  public static boolean isResolvableType(String typeText, PsiElement context, boolean allowEmpty, boolean allowEllipsis) {
    if (StringUtil.isEmpty(typeText)) return allowEmpty;

    if ("void".equals(typeText) || "*".equals(typeText)) return true;

    if (allowEllipsis && "...".equals(typeText)) return true;

    final JSResolveUtil.GenericSignature signature = JSResolveUtil.extractGenericSignature(typeText);
    if (signature != null) {
      if (!"Vector".equals(signature.elementType)) return false;
      typeText = signature.genericType;
    }

    return JSResolveUtil.findType(typeText, context, true) != null;
  }

  public static boolean isValidIdentifier(String name, final Project project) {
    if ("as".equals(name)) return false; // 'as' is allowed by NamesValidator
    // Otherwise the platform's JavaScript names validator decides.
    return LanguageNamesValidation.INSTANCE.forLanguage(JavascriptLanguage.INSTANCE).isIdentifier(name, project);
  }

  /**
   * Must run on the dispatch thread. If className is given and a class with that qualified name
   * exists in scope, an error dialog is shown and null is returned. Otherwise the directory for
   * the package is found or created inside an undoable command, and a clashing file name is
   * reported.
   */
  @Nullable
  public static PsiDirectory chooseOrCreateDirectoryForClass(@NotNull Project project,
                                                             @Nullable Module module,
                                                             GlobalSearchScope scope,
                                                             @NotNull String packageName,
                                                             @Nullable String className,
                                                             @Nullable PsiDirectory baseDir,
                                                             ThreeState chooseFlag) {

    LOG.assertTrue(ApplicationManager.getApplication().isDispatchThread());
    if (className != null) {
      String qName = StringUtil.getQualifiedName(packageName, className);
      PsiElement clazz =
        JSDialectSpecificHandlersFactory.forLanguage(JavaScriptSupportLoader.ECMA_SCRIPT_L4).getClassResolver().findClassByQName(qName, scope);

      if (clazz != null) {
        // class exists
        String message = JSBundle.message("item.already.exists",
                                          new JSNamedElementPresenter(clazz, Capitalization.UpperCase).describeElementKind(),
                                          qName);
        Messages.showErrorDialog(project, message, CommonBundle.getErrorTitle());
        return null;
      }
    }

    final Ref<String> error = new Ref<String>();
    final Ref<PsiDirectory> result = new Ref<PsiDirectory>();

    CommandProcessor.getInstance().executeCommand(
      project, () -> {
        try {
          result.set(PlatformPackageUtil.findOrCreateDirectoryForPackage(project, module, scope, packageName, baseDir, true, chooseFlag));
          // When no directory is found, the error holds zero-length text, so the check after the
          // command shows no dialog and null is returned.
          if (result.isNull()) {
            error.set("");
            return;
          }
          if (className != null) {
            error.set(checkCanCreateFile(result.get(), className));
          }
        }
        catch (IncorrectOperationException e) {
          error.set(e.getMessage());
        }
      },
      CodeInsightBundle.message("create.directory.command"), null
    );

    if (!error.isNull() && error.get().length() > 0) {
      Messages.showErrorDialog(project, error.get(), CommonBundle.getErrorTitle());
      return null;
    }
    return result.get();
  }

  /**
   * False when the platform read-only check fails or the element lies in library code; the library
   * case also shows an error hint titled with the capitalised title. True otherwise.
   */
  public static boolean checkReadOnlyStatus(@NotNull final PsiElement element,
                                            @Nullable Editor editor, String title) {
    if (!CommonRefactoringUtil.checkReadOnlyStatus(element.getProject(), element)) {
      return false;
    }

    if (JSProjectUtil.isInLibrary(element)) {
      CommonRefactoringUtil.showErrorHint(
        element.getProject(), editor,
        RefactoringBundle.getCannotRefactorMessage(JSBundle.message("cannot.modify.library.code")),
        StringUtil.capitalizeWords(title, true),
        null
      );
      return false;
    }
    return true;
  }

  /**
   * Adds a ConstructorUsageInfo for every reference expression to the class's explicit constructor
   * found in its use scope. Other reference kinds are skipped, and a class without an explicit
   * constructor adds nothing.
   */
  public static void addConstructorUsages(final JSClass clazz, final Collection<? super UsageInfo> result) {
    final JSFunction constructor = clazz.getConstructor();
    if (constructor != null) {
      ReferencesSearch.search(constructor, constructor.getUseScope()).forEach(psiReference -> {
        final PsiElement element = psiReference.getElement();
        if (!(element instanceof JSReferenceExpression)) return true;
        result.add(new ConstructorUsageInfo((JSReferenceExpression)element, clazz));
        return true;
      });
    }
  }

  /**
   * A usage that also records which class's constructor is referenced. getElement narrows the type
   * to a reference expression, which holds because the constructor only accepts one.
   */
  public static class ConstructorUsageInfo extends UsageInfo {

    private final JSClass mySubject;

    public ConstructorUsageInfo(final JSReferenceExpression ref, final JSClass subject) {
      super(ref);
      mySubject = subject;
    }

    public JSClass getSubject() {
      return mySubject;
    }

    @Override
    public JSReferenceExpression getElement() {
      return (JSReferenceExpression)super.getElement();
    }
  }

  @Nullable
  @Contract("!null,_ -> !null")
  public static String transformVarNameToAccessorName(@Nullable String s, final @NotNull PsiElement context) {
    // Reads the code-style settings that apply at context.
    return transformVarNameToAccessorName(s, JSCodeStyleSettings.getSettings(context));
  }

  @Nullable
  @Contract("!null,_ -> !null")
  public static String transformVarNameToAccessorName(@Nullable String s, JSCodeStyleSettings codeStyleSettings) {
    // Removes the field prefix, either at the start or right after a leading quote, then adds the
    // property prefix after any leading quote. For example, with field prefix "_" and property
    // prefix "get", "_name" becomes "getname" and "'_name'" becomes "'getname'".
    if (s == null) return null;
    if (StringUtil.startsWith(s, codeStyleSettings.FIELD_PREFIX)) {
      s = s.substring(codeStyleSettings.FIELD_PREFIX.length());
    }
    if (StringUtil.startsWith(s, "\"" + codeStyleSettings.FIELD_PREFIX)) {
      s = "\"" + s.substring(codeStyleSettings.FIELD_PREFIX.length() + 1);
    }
    if (StringUtil.startsWith(s, "'" + codeStyleSettings.FIELD_PREFIX)) {
      s = "'" + s.substring(codeStyleSettings.FIELD_PREFIX.length() + 1);
    }
    if (s.startsWith("\"")) {
      s = "\"" + codeStyleSettings.PROPERTY_PREFIX + s.substring(1);
    }
    else if (s.startsWith("'")) {
      s = "'" + codeStyleSettings.PROPERTY_PREFIX + s.substring(1);
    }
    else {
      s = codeStyleSettings.PROPERTY_PREFIX + s;
    }
    return s;
  }

  @Nullable
  @Contract("!null,_ -> !null")
  public static String transformAccessorNameToPropertyName(@Nullable String varName, final @NotNull PsiElement context) {
    // Inverse of transformVarNameToAccessorName for unquoted names: the property prefix is trimmed
    // and the field prefix prepended. For example, with "get" and "_", "getname" becomes "_name".
    if (varName == null) return null;
    final JSCodeStyleSettings settings = JSCodeStyleSettings.getSettings(context);
    varName = StringUtil.trimStart(varName, settings.PROPERTY_PREFIX);
    varName = settings.FIELD_PREFIX + varName;
    return varName;
  }

  public static void reformatElementWithoutBody(@NotNull final PsiElement statement, final @NotNull PsiElement expression) {
    createFixerForReformatWithoutBody(statement, expression).fixFormat();
  }

  /**
   * When both exist, the fixer covers the statement's JSDoc comment, or its first child, through
   * the expression's left brace, so the header is reformatted while the body stays as it is.
   * Otherwise the whole statement is reformatted.
   */
  public static FormatFixer createFixerForReformatWithoutBody(@NotNull final PsiElement statement, final @NotNull PsiElement expression) {
    final ASTNode leftBrace = getLeftBrace(expression);
    final PsiComment jsDoc = JSDocumentationUtils.findDocComment(statement);
    final PsiElement firstChild = jsDoc instanceof JSDocComment ? jsDoc : statement.getFirstChild();

    if (firstChild != null && leftBrace != null) {
      return FormatFixer.create(firstChild, leftBrace.getPsi(), FormatFixer.Mode.ReformatExactRange);
    }
    else {
      return FormatFixer.create(statement, FormatFixer.Mode.Reformat);
    }
  }

  /**
   * Looks first for a direct left-brace child; failing that, uses the brace of the first block
   * statement found among the element's descendants. Returns null if neither exists.
   */
  @Nullable
  public static ASTNode getLeftBrace(final PsiElement element) {
    ASTNode leftBrace = element.getNode().findChildByType(JSTokenTypes.LBRACE);
    if (leftBrace == null) {
      final JSBlockStatement blockStatement = PsiTreeUtil.findChildOfType(element, JSBlockStatement.class);
      if (blockStatement != null) {
        leftBrace = blockStatement.getNode().findChildByType(JSTokenTypes.LBRACE);
      }
    }
    return leftBrace;
  }

  /**
   * Deletes the unbroken run of whitespace siblings on each chosen side, stopping at the first
   * sibling that is not whitespace.
   */
  public static void deleteSiblingWhitespace(PsiElement element, boolean deleteBefore, boolean deleteAfter) {
    PsiElement sibling = element;
    // Delete also whitespace
    if (deleteBefore) {
      while ((sibling = sibling.getPrevSibling()) instanceof PsiWhiteSpace) {
        sibling.delete();
      }
    }
    if (deleteAfter) {
      sibling = element;
      while ((sibling = sibling.getNextSibling()) instanceof PsiWhiteSpace) {
        sibling.delete();
      }
    }
  }

  /**
   * Builds a new class declaration named name, exported when isExport is set, and copies into it,
   * in order, every child found between the expression's braces. The original class expression is
   * not changed; the caller decides where the result goes.
   */
  @NotNull
  public static JSElement classDeclarationFromClassExpression(@NotNull Project project,
                                                              @NotNull JSClass clazz,
                                                              @NotNull String name,
                                                              boolean isExport) {
    final JSClass createdClass = JSPsiElementFactory.createJSClass((isExport ? "export " : "") + "class " + name + "{}",
                                                                   clazz);
    final ASTNode brace = createdClass.getNode().findChildByType(JSTokenTypes.RBRACE);
    assert brace != null;
    boolean afterBracket = false;
    final ASTNode[] children = clazz.getNode().getChildren(null);
    for (ASTNode child : children) {
      if (afterBracket) {
        // Copies stop at the first closing brace after the opening one, and each copy goes just
        // before the new class's closing brace.
        if (child.getElementType() != JSTokenTypes.RBRACE) {
          //noinspection ConstantConditions
          createdClass.addBefore(child.getPsi().copy(), brace.getPsi());
        }
        else {
          break;
        }
      }
      else if (child.getElementType() == JSTokenTypes.LBRACE) {
        afterBracket = true;
      }
    }
    return createdClass;
  }

  /**
   * Collects the declarations named name that resolve in scope; a null scope gives an empty list.
   * Statics are included according to processStatics, and a class scope is set up for class
   * lookup.
   */
  @NotNull
  public static List<PsiElement> findExistingInScope(@NotNull String name, @Nullable PsiElement scope, boolean processStatics) {
    if (scope == null) {
      return ContainerUtil.emptyList();
    }
    SinkResolveProcessor<ResolveResultSink> processor = new SinkResolveProcessor<ResolveResultSink>(name, new ResolveResultSink(null, name));
    processor.getAccessibilityProcessingHandler().setProcessStatics(processStatics);
    if (scope instanceof JSClass) {
      processor.configureClassScope((JSClass)scope);
    }
    PsiElement place = scope;
    // For an object literal, declarations are processed as seen from its first property when it
    // has one.
    if (scope instanceof JSObjectLiteralExpression) {
      JSProperty property = ((JSObjectLiteralExpression)scope).getFirstProperty();
      if (property != null) {
        place = property;
      }
    }
    scope.processDeclarations(processor, ResolveState.initial(), scope, place);
    return ObjectUtils.notNull(JSResolveResult.toElements(processor.getResultsAsResolveResults()), ContainerUtil.emptyList());
  }

  @NotNull
  public static String getMemberAlreadyExistsMessage(@NotNull PsiElement existing) {
    // Uses the platform's description of the existing element, capitalised, in the "already
    // exists" message.
    final String description = StringUtil.capitalize(RefactoringUIUtil.getDescription(existing, false));
    return JSBundle.message("javascript.introduce.element.already.exists", description);
  }

  /**
   * Does nothing when either element has no attribute list.
   */
  public static void copyDecorators(@NotNull JSAttributeListOwner source,
                                    @NotNull final JSAttributeListOwner target) {
    final JSAttributeList sourceAttributeList = source.getAttributeList();
    final JSAttributeList targetAttributeList = target.getAttributeList();
    if (sourceAttributeList != null && targetAttributeList != null) {
      copyDecorators(sourceAttributeList, targetAttributeList);
    }
  }

  /**
   * Copies one contiguous range from the first to the last decorator, including the whitespace
   * around it and anything between decorators, and appends it to the new list. An empty or null
   * source list copies nothing.
   */
  public static void copyDecorators(@Nullable JSAttributeList attributeList, @NotNull final JSAttributeList newAttributeList) {
    if (attributeList == null) {
      return;
    }
    ES6Decorator[] decorators = attributeList.getDecorators();
    if (decorators.length != 0) {
      PsiElement firstToCopy = decorators[0];
      PsiElement lastToCopy = decorators[decorators.length - 1];
      while (firstToCopy.getPrevSibling() instanceof PsiWhiteSpace) {
        firstToCopy = firstToCopy.getPrevSibling();
      }
      while (lastToCopy.getNextSibling() instanceof PsiWhiteSpace) {
        lastToCopy = lastToCopy.getNextSibling();
      }
      newAttributeList.addRange(firstToCopy, lastToCopy);
    }
  }

  /**
   * Change Shorthand Arrow Function to Verbose Arrow Function
   * Add braces in arrow function
   * Handle comments in the way
   *
   * @param element shorthand arrow function, e.g. {@code () => expr}
   */
  public static void addBracesToShorthandArrowFunction(@NotNull JSFunction element) {
    ASTNode arrow = JSPsiImplUtils.getFunctionArrowNode(element);
    if (arrow == null) {
      return;
    }
    JSExpression shorthandArrowExpression = PsiTreeUtil.getNextSiblingOfType(arrow.getPsi(), JSExpression.class);
    if (shorthandArrowExpression==null){
      return;
    }
    final JSBlockStatement blockStatement = JSPsiElementFactory.createJSStatement("{ return null" + JSCodeStyleSettings.getSemicolon(element) + " }", element,
                                                                                 JSBlockStatement.class);
    JSReturnStatement returnStatement = PsiTreeUtil.findChildOfType(blockStatement, JSReturnStatement.class);

    assert returnStatement != null;
    //noinspection ConstantConditions
    returnStatement.getExpression().replace(shorthandArrowExpression);

    /**
     * Handle comments between arrow and expression body
     */
    List<PsiElement> elementsInRange = collectSiblingsInRange(arrow.getPsi(), shorthandArrowExpression);
    if (!elementsInRange.isEmpty()) {
      elementsInRange.forEach(el -> {
        JSChangeUtil.doDoAddBeforePure(returnStatement.getParent(), el, returnStatement);
      });
      // ASTNode.removeRange stops before its second argument, so only the moved comments and
      // whitespace leave the function; the expression stays in place for the replace that follows.
      element.getNode().removeRange(elementsInRange.get(0).getNode(), shorthandArrowExpression.getNode());
    }

    final JSBlockStatement replacedBody = (JSBlockStatement)shorthandArrowExpression.replace(blockStatement);
    FormatFixer.create(replacedBody, FormatFixer.Mode.ReformatExactRange).fixFormat();
  }

  /**
   * Collect all siblings after {@code from} up to, but not including, {@code toExcluding}
   */
  @NotNull
  private static List<PsiElement> collectSiblingsInRange(@NotNull PsiElement from,
                                                         @NotNull PsiElement toExcluding) {
    // If toExcluding is not a later sibling, collection runs to the last sibling.
    List<PsiElement> elements = new SmartList<PsiElement>();
    PsiElement current = from.getNextSibling();
    while (current != null && !current.equals(toExcluding)) {
      elements.add(current);
      current = current.getNextSibling();
    }
    return elements;
  }

  public static void removeElementWithLinebreak(@NotNull PsiElement element) {
    // The fixer is created while the element is still in the tree and applied after the deletion.
    FormatFixer ff = FormatFixer.create(element, FormatFixer.Mode.FirstLinebreak);
    element.delete();
    ff.fixFormat();
  }

  @NotNull
  public static JSStatement replaceStatementAndReformat(@NotNull JSStatement statement, @NotNull String text) {
    // The statement is reparsed from text at the old statement's place, and the new element is
    // returned because the old one has been replaced.
    final JSStatement newStatement = JSChangeUtil.replaceStatement(statement, JSPsiElementFactory.createJSStatement(text, statement));
    FormatFixer.create(newStatement, FormatFixer.Mode.Reformat).fixFormat();
    return newStatement;
  }

  @NotNull
  public static JSExpression replaceExpressionAndReformat(@NotNull JSExpression expression, @NotNull String text) {
    // Same as replaceStatementAndReformat, for expressions.
    final JSExpression newExpression = JSChangeUtil.replaceExpression(expression, JSPsiElementFactory.createJSExpression(text, expression));
    FormatFixer.create(newExpression, FormatFixer.Mode.Reformat).fixFormat();
    return newExpression;
  }

  @NotNull
  public static String getKindAndLongName(@NotNull PsiElement element) {
    // Joins the usage view's kind name and long name with a space.
    return UsageViewUtil.getType(element) + " " + UsageViewUtil.getLongName(element);
  }

  /**
   * Starts an inline rename template in the editor, covering the variable's declaration scope or
   * else the whole file. The name identifier becomes an editable variable that offers names from
   * JSSuggestVariableNameMacro, and each reference expression in the file that has a name is bound
   * to the same variable, so it changes along with the declaration.
   */
  public static void suggestSameFileRename(@NotNull PsiFile file,
                                           @NotNull Editor editor,
                                           @NotNull PsiNameIdentifierOwner elementToRename,
                                           @Nullable String initialName) {
    final PsiElement scope = elementToRename instanceof JSVariable ? ((JSVariable)elementToRename).getDeclarationScope() : null;
    final PsiElement templateScope = scope == null ? file : scope;
    // Runs as an undo-transparent write action. Postponed PSI operations are flushed and the
    // document unblocked first, so the template builder works on a current document.
    ApplicationManager.getApplication().runWriteAction((Runnable)() -> CommandProcessor.getInstance().runUndoTransparentAction(() -> {
      PsiDocumentManager.getInstance(file.getProject()).doPostponedOperationsAndUnblockDocument(editor.getDocument());
      final TemplateBuilderImpl builder = (TemplateBuilderImpl)TemplateBuilderFactory.getInstance().createTemplateBuilder(templateScope);

      final String tmpVarName = "tmp111";
      builder.replaceElement(elementToRename.getNameIdentifier(), tmpVarName, new MacroCallNode(new JSSuggestVariableNameMacro(initialName)), true, false);

      ReferencesSearch.search(elementToRename, GlobalSearchScope.fileScope(file)).forEach(r -> {
        if (!(r instanceof JSReferenceExpression)) return;
        final String referenceName = ((JSReferenceExpression)r).getReferenceName();
        if (referenceName == null) return;
        // References use the same variable name with no expression of their own, are skipped on
        // start and not stopped at, so they just mirror what is typed at the declaration.
        builder.replaceElement((PsiElement)r, tmpVarName, null, false, true);
      });
      builder.run(editor, true);
    }));
  }
}
