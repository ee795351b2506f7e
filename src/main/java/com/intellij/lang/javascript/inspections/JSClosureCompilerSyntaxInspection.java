/*
 * Checks JavaScript code against Closure Compiler JSDoc conventions and registers problems on the
 * inspection's holder. The visitor handles four kinds of element, and each handler returns early
 * outside the JavaScript dialect. JSDoc comments are checked for valid @implements targets and tag
 * type syntax; for a class named in the comment, the type hierarchy is walked for cycles and
 * unimplemented members. New expressions must not instantiate interfaces or @abstract classes,
 * parameters must not follow a rest-typed parameter, and classes must implement inherited abstract
 * or interface members. The unimplemented-member check is generic over T, so qualified-name
 * strings from doc comments and JSClass objects share collectHierarchyMembers,
 * getNotImplementedMethods and processUnimplementedMethods.
 */
package com.intellij.lang.javascript.inspections;

import com.intellij.codeInspection.LocalInspectionToolSession;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JSBundle;
import com.intellij.lang.javascript.documentation.JSDocumentationProcessor;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.highlighting.JSFixFactory;
import com.intellij.lang.javascript.highlighting.JSMethodToImplement;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.index.JSTypeEvaluateManager;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSElementBase;
import com.intellij.lang.javascript.psi.JSElementVisitor;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSNewExpression;
import com.intellij.lang.javascript.psi.JSObjectLiteralExpression;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.JSQualifiedName;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSSourceElement;
import com.intellij.lang.javascript.psi.JSType;
import com.intellij.lang.javascript.psi.JSTypeUtils;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.jsdoc.JSDocTag;
import com.intellij.lang.javascript.psi.jsdoc.JSDocTagValue;
import com.intellij.lang.javascript.psi.resolve.JSClassResolver;
import com.intellij.lang.javascript.psi.resolve.JSHierarchyProcessor;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.types.JSContext;
import com.intellij.lang.javascript.psi.types.JSGenericTypeImpl;
import com.intellij.lang.javascript.psi.types.JSResolvedTypeInfo;
import com.intellij.lang.javascript.psi.types.JSTypeImpl;
import com.intellij.lang.javascript.psi.types.JSTypeParser;
import com.intellij.lang.javascript.psi.types.JSTypeSource;
import com.intellij.lang.javascript.psi.types.JSTypeSourceFactory;
import com.intellij.lang.javascript.psi.util.JSClassUtils;
import com.intellij.lang.javascript.psi.util.JSStubBasedPsiTreeUtil;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiNameIdentifierOwner;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.Consumer;
import com.intellij.util.Function;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.OrderedSet;

import gnu.trove.THashMap;
import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSClosureCompilerSyntaxInspection extends JSInspection {

  @Override
  @NotNull
  public String getDisplayName() {
    return JSBundle.message("js.closure.compiler.syntax.inspection.name");
  }

  @NotNull
  @Override
  protected PsiElementVisitor createVisitor(@NotNull final ProblemsHolder holder, @NotNull LocalInspectionToolSession session) {
    return new JSElementVisitor() {
      @Override
      public void visitJSDocComment(JSDocComment comment) {
        if (!DialectDetector.isJavaScript(comment)) return;

        PsiElement errorElement = JSDocumentationUtils.findAttachedElementFromComment(comment);

        Set<String> commentInterfaces = new THashSet<>();
        // One-element arrays serve as mutable flags that the tag loop sets and the code after the
        // loop reads.
        boolean[] hasImplements = new boolean[] {false};
        boolean[] hasExtends = new boolean[] {false};
        for (JSDocTag tag : comment.getTags()) {
          // getDocTag parses the raw tag text; a null result means the tag is not recognized, so
          // nothing is checked for it.
          JSDocumentationUtils.DocTag docTag = JSDocumentationUtils.getDocTag(tag.getText());
          if (docTag == null) continue;

          if (docTag.type == JSDocumentationProcessor.MetaDocType.IMPLEMENTS) {
            hasImplements[0] = true;

            JSDocTagValue tagValue = tag.getValue();
            if (tagValue == null) continue;

            // A generic type such as Foo<T> is unwrapped to its base type so that resolution works
            // on Foo alone.
            JSType type = JSTypeUtils.createType(docTag.matchName,
                                                 JSTypeSourceFactory.createTypeSource(comment, true));
            if (type instanceof JSGenericTypeImpl) {
              type = ((JSGenericTypeImpl)type).getType();
            }

            if (type instanceof JSTypeImpl) {
              JSResolvedTypeInfo info = ((JSTypeImpl)type).resolveType();

              Collection<? extends PsiElement> declarations = info.getDeclarations();
              boolean hasResolvedInterfaces = false;
              for (PsiElement declaration : declarations) {
                // Only declarations that resolve to interfaces contribute qualified names; classes
                // and other declarations are ignored here.
                if (declaration instanceof JSElementBase &&
                    ((JSElementBase)declaration).isClassOrInterface() == JSElementBase.ClassOrInterface.INTERFACE) {
                  String name = ((JSElementBase)declaration).getQualifiedName();
                  if (name != null) {
                    commentInterfaces.add(name);
                    hasResolvedInterfaces = true;
                  }
                }
              }

              // The tag name is accepted if it resolved to at least one interface or is known as
              // an interface by its simple text; otherwise the tag value is flagged. A type that
              // is not a JSTypeImpl gets neither outcome.
              if (hasResolvedInterfaces || JSSymbolUtil.isInterface(type.getTypeText(JSType.TypeTextFormat.SIMPLE), comment)) {
                commentInterfaces.add(docTag.matchName);
              }
              else {
                holder.registerProblem(tagValue,
                                       JSBundle.message("js.closure.compiler.syntax.implements.not.interface", docTag.matchName));
              }
            }
          }
          else if (docTag.type == JSDocumentationProcessor.MetaDocType.EXTENDS) {
            hasExtends[0] = true;
          }
          else {
            // Any tag other than @implements or @extends goes to the type-syntax check.
            checkTypeInDocTag(tag, docTag);
          }
        }

        String className = comment.findNameOfClassAppliedTo();
        String qualifiedClassName = className;
        JSQualifiedName namespace = comment.getNamespace();
        // An undotted class name is prefixed with the comment's namespace, so "Foo" in namespace
        // "a.b" becomes "a.b.Foo"; a name that already has a dot is kept as is.
        if (namespace != null && className != null && className.indexOf('.') == -1) {
          qualifiedClassName = namespace.getQualifiedName() + "." + className;
        }

        // The hierarchy check runs only when the comment names a class and also has an @implements
        // or @extends tag.
        if (className != null && (hasImplements[0] || hasExtends[0])) {
          PsiElement elementToHighlight = errorElement != null ? errorElement : comment;

          OrderedSet<String> implementedInterfaces = new OrderedSet<>();
          OrderedSet<String> classesInHierarchy = new OrderedSet<>();
          // Interfaces from the @implements tags seed the set, and the hierarchy walk then adds
          // inherited ones.
          implementedInterfaces.addAll(commentInterfaces);

          collectHierarchyMembers(
            qualifiedClassName, comment,
            implementedInterfaces, classesInHierarchy,
            s -> reportCyclicReference(holder, elementToHighlight, s), commentInterfaces
          );

          // This return comes after the hierarchy walk, so cycles are still reported for
          // interfaces.
          if (JSSymbolUtil.isInterface(qualifiedClassName, comment)) {
            return; // interfaces don't need to implement anything
          }

          GlobalSearchScope scope = JSResolveUtil.getResolveScope(elementToHighlight);
          // Members are found by namespace name in the resolve scope of the highlighted element,
          // and the names passed below are the strings themselves.
          Function<String, Collection<JSPsiElementBase>> classMembersCollector =
            name -> JSClassResolver.getInstance().findNamespaceMembers(name, scope);

          //noinspection ConstantConditions
          processUnimplementedMethods(
            qualifiedClassName, elementToHighlight,
            implementedInterfaces, classesInHierarchy, classMembersCollector,
            s -> s,
            holder
          );
        }
      }

      private void checkTypeInDocTag(@NotNull JSDocTag psiTag, JSDocumentationUtils.DocTag tag) {
        // For type-as-value tags the type is the tag's value, and for namepath tags it is the name
        // part; any other tag yields null and is skipped.
        String type = JSDocumentationProcessor.TYPE_AS_VALUE_TAGS.contains(tag.type) ? tag.matchValue :
                             JSDocumentationProcessor.NAMEPATH_AS_NAME_TAGS.contains(tag.type) ? tag.matchName :
                             null;

        JSDocTagValue value = psiTag.getValue();
        if (value == null || type == null) return;

        // A blank type such as "{ }" gets the empty-type message and is not parsed.
        if (type.trim().isEmpty()) {
          holder.registerProblem(value, JSBundle.message("js.closure.compiler.syntax.empty.type"));
          return;
        }

        JSTypeParser parser = new JSTypeParser(type, JSTypeSource.EMPTY);
        // Parameter tags use the parameter-type parser and all other tags use the general one; a
        // null result means the text did not parse.
        Object parsedType = tag.type == JSDocumentationProcessor.MetaDocType.PARAMETER ? parser.parseParameterType() : parser.parse();
        if (parsedType == null) {
          // When the value text looks like "{Foo<}", group 1 is "Foo<" and the problem range 1..5
          // covers only the text inside the braces. Without braces, the whole value is
          // highlighted.
          Matcher matcher = TYPE_VALUE_PATTERN.matcher(value.getText());
          if (matcher.matches()) {
            TextRange range = new TextRange(matcher.start(1), matcher.end(1));
            holder.registerProblem(value, range, JSBundle.message("js.closure.compiler.syntax.invalid.type"));
          }
          else {
            holder.registerProblem(value, JSBundle.message("js.closure.compiler.syntax.invalid.type"));
          }
        }
      }

      @Override
      public void visitJSNewExpression(JSNewExpression node) {
        // Calling super first keeps the base visitor's handling before the early returns below.
        super.visitJSNewExpression(node);
        if (!DialectDetector.isJavaScript(node)) return;

        // Only constructors written as reference expressions are checked, and references that do
        // not resolve are ignored.
        JSExpression expression = node.getMethodExpression();
        if (expression instanceof JSReferenceExpression) {
          PsiElement resolveResult = ((JSReferenceExpression)expression).resolve();
          if (resolveResult == null) return;

          // The resolve target is mapped to its meaningful declaring element; anything that is not
          // a JSElementBase is skipped.
          JSElementBase classOrInterface = ObjectUtils.tryCast(JSStubBasedPsiTreeUtil.calculateMeaningfulElement(resolveResult), JSElementBase.class);
          if (classOrInterface == null) return;

          if (classOrInterface.isClassOrInterface() == JSElementBase.ClassOrInterface.INTERFACE) {
            holder.registerProblem(expression, JSBundle.message("javascript.interface.can.not.be.instantiated.message"));
          }
          else if (classOrInterface.isClassOrInterface() == JSElementBase.ClassOrInterface.CLASS) {
            // A class is reported only when its doc comment carries an @abstract tag; classes
            // without a doc comment pass.
            JSDocComment docComment = findDocComment((JSElement)classOrInterface);
            if (docComment != null && docComment.hasAbstractTag()) {
              holder.registerProblem(expression, JSBundle.message("javascript.abstract.class.can.not.be.instantiated.message"));
            }
          }
        }
      }

      @Override
      public void visitJSParameterList(JSParameterList node) {
        if (!DialectDetector.isJavaScript(node)) return;

        boolean restParameterFound = false;
        for (JSParameterListElement parameter : node.getParameters()) {
          // A parameter whose type decorator is rest but which is not itself rest syntax sets the
          // flag, and each later parameter without such a decorator is reported. For (a, b, c)
          // with b typed as rest, only c is flagged.
          if (parameter.getTypeDecorator().isRest() && !parameter.isRest()) {
            restParameterFound = true;
          }
          else if (restParameterFound) {
            holder.registerProblem(
              parameter, JSBundle.message("javascript.validation.message.parameter.is.not.allowed.after.rest.parameter")
            );
          }
        }
      }

      @Override
      public void visitJSClass(JSClass aClass) {
        if (!DialectDetector.isJavaScript(aClass)) return;

        JSDocComment docComment = findDocComment(aClass);
        // Abstract classes may leave members unimplemented, so no check runs for them.
        if (docComment != null && docComment.hasAbstractTag()) return; // abstract classes don't need to implement anything

        Set<JSClass> superClasses = collectSuperClasses(aClass);

        // No separate interface set is passed; members come from each collected class's functions,
        // and each class is named by its simple name.
        processUnimplementedMethods(
          aClass, aClass,
          Collections.emptySet(), superClasses,
          superClass -> Arrays.asList(superClass.getFunctions()),
          superClass -> superClass.getName(),
          holder
        );
      }
    };
  }

  /**
   * Group 1 captures everything between the outer braces; the leading \s* takes leading spaces,
   * but the greedy group keeps trailing ones.
   */
  private static final Pattern TYPE_VALUE_PATTERN = Pattern.compile("\\{\\s*(.*)\\s*}");

  /**
   * Initial capacity for the small working sets and lists in getNotImplementedMethods.
   */
  private static final int MAGIC_INITIAL_CAPACITY = 3;
  /**
   * Puts typeName into classesInHierarchy first, then walks its type hierarchy. Each namespace or
   * class reached is sorted: reaching typeName again goes to the cycle consumer, names listed in
   * commentInterfaces or known as interfaces go to implementedInterfaces, and all others go to
   * classesInHierarchy. Object literals are passed over, and every callback returns true so the
   * walk continues. A null typeName adds nothing.
   */
  public static void collectHierarchyMembers(
    @Nullable final String typeName, final JSDocComment docComment,
    final OrderedSet<? super String> implementedInterfaces, final OrderedSet<? super String> classesInHierarchy,
    final Consumer<? super String> highlightCyclicReference, Set<String> commentInterfaces
  ) {
    if (typeName == null) return;

    classesInHierarchy.add(typeName);
    JSTypeEvaluateManager.iterateTypeHierarchy(typeName, new JSHierarchyProcessor() {
      @Override
      public boolean processNamespace(String serializedType, VirtualFile file) {
        // The serialized type is converted to its namespace qualified name, so namespaces and
        // classes are sorted by the same rule.
        String qName = JSTypeUtils.getTypeMatchingNamespace(serializedType);
        processQName(qName);
        return true;
      }

      @Override
      public boolean processClass(@NotNull JSClass clazz) {
        String name = clazz.getQualifiedName();
        if (name != null) {
          processQName(name);
        }
        return true;
      }

      @Override
      public boolean processObjectLiteral(JSObjectLiteralExpression objectLiteral) {
        return true;
      }

      private void processQName(@NotNull String qName) {
        // A type that reaches its own name through its hierarchy is cyclic, and the consumer
        // reports it under that name.
        if (typeName.equals(qName)) {
          highlightCyclicReference.consume(typeName);
        }
        else if (commentInterfaces.contains(qName) || JSSymbolUtil.isInterface(qName, docComment)) {
          implementedInterfaces.add(qName);
        }
        else {
          classesInHierarchy.add(qName);
        }
      }
    }, docComment, true, false, false
    );
  }

  private static void reportCyclicReference(ProblemsHolder holder, PsiElement elementToHighlight, String className) {
    holder.registerProblem(elementToHighlight, JSBundle.message("js.closure.compiler.syntax.cyclic.inheritance", className));
  }

  /**
   * Gathers each class visited by processClassesInHierarchy in visit order; being a set, it
   * ignores a class visited twice.
   */
  @NotNull
  public static Set<JSClass> collectSuperClasses(JSClass aClass) {
    Set<JSClass> superClasses = new OrderedSet<>();
    JSClassUtils.processClassesInHierarchy(aClass, false, (superClass, tSubstitutor, inInterface) -> {
      superClasses.add(superClass);
      return true;
    });
    return superClasses;
  }

  /**
   * Builds the message key, for example isAbstract with a get accessor gives
   * "javascript.validation.message.abstract.get.accessor.not.implemented". The get-accessor form
   * wins when both accessor flags are set.
   */
  public static String getNotImplementedTextId(final boolean isAbstract, boolean isGetAccessor, boolean isSetAccessor) {
    final String baseTextId = "javascript.validation.message." + (isAbstract ? "abstract" : "interface");
    return (isGetAccessor ? baseTextId + ".get.accessor.not.implemented" :
            isSetAccessor ? baseTextId + ".set.accessor.not.implemented" :
            baseTextId + ".method.not.implemented");
  }

  /**
   * Reports one problem for each member left unimplemented, placed on errorElement or on its name
   * identifier when it has one. Nothing is reported when there is no enclosing JSSourceElement,
   * and errorElement itself counts as enclosing.
   */
  private static <T> void processUnimplementedMethods(@NotNull T sourceClass, @NotNull PsiElement errorElement,
                                                     @NotNull Set<? extends T> implementedInterfaces,
                                                     @NotNull Set<? extends T> classesInHierarchy,
                                                     @NotNull Function<? super T, ? extends Collection<JSPsiElementBase>> getClassMethods,
                                                     @NotNull Function<? super T, String> getName,
                                                     @NotNull ProblemsHolder holder) {
    List<JSMethodToImplement> notImplemented = getNotImplementedMethods(sourceClass, implementedInterfaces, classesInHierarchy, getClassMethods, getName);

    if (!notImplemented.isEmpty()) {
      // put errors on the name of the element when it has one
      JSSourceElement parent = PsiTreeUtil.getParentOfType(errorElement, JSSourceElement.class, false);

      if (parent == null) return;

      // This map fills up across the loop; only the last problem gets the quick fix, built once
      // the map holds every missing member, so that one fix implements all of them.
      final Map<JSMethodToImplement.MethodKey, JSMethodToImplement> notImplementedNames = new THashMap<>(notImplemented.size());

      for (int i = 0; i < notImplemented.size(); i++) {
        JSMethodToImplement methodToImplement = notImplemented.get(i);
        JSMethodToImplement.MethodKey notImplementedName = methodToImplement.getKey();
        notImplementedNames.put(notImplementedName, methodToImplement);
        final String notImplementedTextId =
          getNotImplementedTextId(methodToImplement.isAbstractMethod(), methodToImplement.isGetAccessor(),
                                  methodToImplement.isSetAccessor());
        final String message =
          JSBundle.message(notImplementedTextId, methodToImplement.getName(), methodToImplement.getBaseClassName());

        String className = getName.fun(sourceClass);
        // When the source class has no name, the fix is given the placeholder "<doc>".
        if (className == null) className = "<doc>";

        LocalQuickFix[] fix = i == notImplemented.size() - 1 ?
                                new LocalQuickFix[] {
                                  JSFixFactory.getInstance().implementJSDocMethodsFix(
                                    className,
                                    notImplementedNames
                                  )
                                } :
                                LocalQuickFix.EMPTY_ARRAY;

        // After the first pass errorElement already holds the identifier, so later problems land
        // on that same identifier.
        if (errorElement instanceof PsiNameIdentifierOwner) {
          PsiElement nameIdentifier = ((PsiNameIdentifierOwner)errorElement).getNameIdentifier();
          if (nameIdentifier != null) errorElement = nameIdentifier;
        }

        holder.registerProblem(errorElement, message, fix);
      }
    }
  }

  @NotNull
  public static <T> List<JSMethodToImplement> getNotImplementedMethods(@NotNull T sourceClass,
                                                                      @NotNull Set<? extends T> implementedInterfaces,
                                                                      @NotNull Set<? extends T> classesInHierarchy,
                                                                      @NotNull Function<? super T, ? extends Collection<JSPsiElementBase>> getClassMethods,
                                                                      @NotNull Function<? super T, String> getName) {
    final Map<JSMethodToImplement.MethodKey, JSMethodToImplement> methodsToImplement = new THashMap<>();
    final Set<JSMethodToImplement.MethodKey> implementedMethods = new HashSet<>(MAGIC_INITIAL_CAPACITY);

    for (T superClass : classesInHierarchy) {
      // super classes
      for (JSPsiElementBase member : getClassMethods.fun(superClass)) {
        if (member.getJSContext() != JSContext.STATIC) {
          // check abstract
          JSDocComment docComment = findDocComment(member);
          // An @abstract member declared on sourceClass itself falls to the else branch and counts
          // as implemented.
          if (docComment != null && docComment.hasAbstractTag() && !sourceClass.equals(superClass)) {
            methodsToImplement.putIfAbsent(
              JSMethodToImplement.MethodKey.create(member),
              new JSMethodToImplement(member, true, getName.fun(superClass))
            );
          }
          else {
            implementedMethods.add(JSMethodToImplement.MethodKey.create(member));
          }
        }
      }
    }

    // implemented interfaces = declared in 'implements' tag + inherited interfaces in hierarchy
    for (T implementedInterface : implementedInterfaces) {
      // interfaces
      for (JSPsiElementBase member : getClassMethods.fun(implementedInterface)) {
        if (member.getJSContext() == JSContext.INSTANCE) {
          // Classes are processed first, so when an abstract class member and an interface member
          // share a key, the abstract entry is kept.
          methodsToImplement.putIfAbsent(
            JSMethodToImplement.MethodKey.create(member),
            new JSMethodToImplement(member, false, getName.fun(implementedInterface))
          );
        }
      }
    }

    List<JSMethodToImplement> notImplemented = new ArrayList<>(MAGIC_INITIAL_CAPACITY);

    for (Map.Entry<JSMethodToImplement.MethodKey, JSMethodToImplement> entry : methodsToImplement.entrySet()) {
      JSMethodToImplement.MethodKey methodToImplement = entry.getKey();
      // Matching uses MethodKey equality, not element identity, so a member with an equal key from
      // any class in the hierarchy satisfies the requirement.
      if (!implementedMethods.contains(methodToImplement)) {
        notImplemented.add(entry.getValue());
      }
    }
    return notImplemented;
  }

  @Nullable
  private static JSDocComment findDocComment(@NotNull JSElement member) {
    return JSStubBasedPsiTreeUtil.findDocComment(member);
  }
}
