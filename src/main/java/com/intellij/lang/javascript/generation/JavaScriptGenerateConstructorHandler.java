/*
 * Generates a constructor for a JavaScript or TypeScript class from the fields and constructor
 * overloads picked in a chooser. The fix built by createFix reads the selection and chooses
 * between two paths. When a TypeScript selection holds several constructors or some other
 * non-variable element, TypeScriptGenerateConstructorUtil writes the text. Otherwise one
 * constructor is assembled here, passing superclass constructor parameters to super(...) and
 * assigning the class's own fields. The inherited `anchor` is set by evalAnchor and moved forward
 * as each method is inserted.
 */
package com.intellij.lang.javascript.generation;

import com.intellij.application.options.CodeStyle;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.formatter.JSCodeStyleSettings;
import com.intellij.lang.javascript.index.JSSymbolUtil;
import com.intellij.lang.javascript.psi.JSElement;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSVariable;
import com.intellij.lang.javascript.psi.ecma6.TypeScriptFunction;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.psi.resolve.JSResolveUtil;
import com.intellij.lang.javascript.psi.util.JSClassUtils;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.lang.javascript.refactoring.util.JSRefactoringUtil;
import com.intellij.lang.javascript.validation.JSConstructorChecker;
import com.intellij.lang.javascript.validation.fixes.BaseCreateMembersFix;
import com.intellij.lang.typescript.psi.TypeScriptPsiUtil;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.IncorrectOperationException;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kotlin.NotImplementedError;

import org.jetbrains.annotations.NotNull;

public class JavaScriptGenerateConstructorHandler extends BaseJSGenerateHandler {

  @Override
  protected String getTitleKey() {
    return "generate.constructor.overloads.and.fields.chooser.title";
  }

  @Override
  protected BaseCreateMembersFix createFix(final PsiElement jsClass) {
    return new BaseCreateMembersFix<JSElement>(jsClass) {
      @Override
      public void invoke(@NotNull final Project project, final Editor editor, final PsiFile file) throws IncorrectOperationException {
        // This calls the base implementation directly, so it skips the override further down and
        // holds only what was chosen, without the superclass constructor parameters.
        final Set<JSElement> toProcess = super.getElementsToProcess();
        final JSCodeStyleSettings codeStyleSettings = CodeStyle.getCustomSettings(file, JSCodeStyleSettings.class);
        // Must run before the insertions below, which read and advance `anchor`.
        evalAnchor(editor, file);
        // Filled as a side effect of shouldGenerateSingleOverloadConstructor and read only in the
        // single-constructor branch. For non-TypeScript files the short-circuit leaves it null.
        final Ref<TypeScriptFunction> ctorRef = Ref.create(null);
        if (DialectDetector.isTypeScript(file) && !shouldGenerateSingleOverloadConstructor(toProcess, ctorRef)) {
          Set<JSFunction> overloads = new LinkedHashSet<>();
          List<JSVariable> variables = new ArrayList<>();
          // Constructors and variables are split apart. Any other element type stops generation
          // with NotImplementedError.
          for (JSElement element : toProcess) {
            if (element instanceof TypeScriptFunction && ((TypeScriptFunction)element).isConstructor()) {
              overloads.add((JSFunction)element);
            } else if (element instanceof JSVariable) {
              variables.add((JSVariable)element);
            } else throw new NotImplementedError("Trying to operate on unknown element " + element.getClass());
          }

          String constructor = TypeScriptGenerateConstructorUtil
            .createMultiOverloadConstructor(file, codeStyleSettings, variables, overloads, project, jsClass);

          // The generated text may hold several overload declarations, so it is wrapped in a
          // throwaway class and parsed. Each member is then inserted in order, and each insertion
          // returns the anchor for the next.
          final JSClass stub = JSPsiElementFactory.createJSClass("class Foo {" + constructor + "}", jsClass);
          for (Object member : stub.getMembers()) {
            anchor = addOneMethodToClass(jsClass, project, ((JSElement)member).getText(), anchor);
          }
        } else {
          // Insertion order decides parameter order: inherited or chosen-constructor parameters
          // come first, then the selected fields. The set also drops repeated variable objects.
          LinkedHashSet<JSVariable> toProcessVars = new LinkedHashSet<>(toProcess.size());
          final TypeScriptFunction ctor = ctorRef.get();
          if (ctor != null) {
            ContainerUtil.addAll(toProcessVars, ctor.getParameterVariables());
          }
          else {
            addConstructorVars(toProcessVars, jsClass);
          }
          for (JSElement process : toProcess) {
            if (process instanceof JSVariable) toProcessVars.add((JSVariable)process);
          }
          doAddOneMethod(project, createSingleOverloadConstructor(file, codeStyleSettings, toProcessVars, project), anchor);
        }
      }

      // Returns true when the selection holds at most one constructor and everything else is a
      // variable; an empty selection also gives true. For {ctor, field a} it returns true with
      // ctorRef set to ctor, while {ctor1, ctor2} returns false at the second constructor.
      private boolean shouldGenerateSingleOverloadConstructor(@NotNull final Set<JSElement> toProcess, @NotNull final Ref<TypeScriptFunction> ctorRef) {
        int ctors = 0;
        for (JSElement e : toProcess) {
          if (e instanceof TypeScriptFunction && ((TypeScriptFunction)e).isConstructor()) {
            ctorRef.set((TypeScriptFunction)e);
            ++ctors;
            if (ctors > 1) return false; // ctor overloads present
          } else if (!(e instanceof JSVariable)) {
            return false;
          }
        }
        return true;
      }

      // Each variable becomes a parameter. A variable declared in this class also gets an
      // assignment in the body, and any other variable becomes an argument of a super call.
      private String createSingleOverloadConstructor(@NotNull final PsiFile file, @NotNull final JSCodeStyleSettings codeStyleSettings,
                                                     @NotNull final Set<JSVariable> toProcess, @NotNull final Project project) {
        final StringBuilder functionText = new StringBuilder(JSClassUtils.createConstructorSignatureForClass((JSClass)jsClass, true));

        functionText.append('(');
        final StringBuilder initialization = new StringBuilder();
        boolean first = true;
        final String semicolon = JSCodeStyleSettings.getSemicolon(file);
        final Iterator<JSVariable> variableIterator = toProcess.iterator();
        boolean hadSuperClassConstructorInitializationBefore = false;
        boolean hadSuperClassConstructorInitialization = false;
        // Names already seen are tracked so a repeated name adds no second parameter, though it
        // still adds its assignment or super argument. Null is added before the null check and
        // then skipped.
        final Set<String> names = new HashSet<>(toProcess.size());
        while (variableIterator.hasNext()) {
          final JSVariable variable = variableIterator.next();
          String name = variable.getName();

          final boolean isDuplicateName = !names.add(name);
          if (name == null) {
            continue;
          }
          // No comma is written for a duplicate because it writes no parameter, yet `first` is
          // still cleared.
          if (!first && !isDuplicateName) {
            functionText.append(", ");
          }
          first = false;

          String parameterName = JSRefactoringUtil.transformVarNameToAccessorName(name, codeStyleSettings);
          // Parameter names that are not valid identifiers, for example computed or quoted
          // property names, are rewritten by mangleParameterName.
          final boolean mangle = !JSRefactoringUtil.isValidIdentifier(parameterName, project);

          if (mangle) {
            parameterName = mangleParameterName(parameterName);
          }

          final String insertedOwnName = JSSymbolUtil.handleSpecialPropertyNames(name, JSCodeStyleSettings.getQuoteChar(file));
          // A leading bracket means the property name is already in bracket form, so the code
          // below adds no extra brackets.
          boolean hasBracket = insertedOwnName.startsWith("[");
          String typeString = BaseCreateMembersFix.getProcessedType(variable.getJSType(), jsClass, variable);
          if (!isDuplicateName) {
            functionText.append(parameterName);

            if (typeString != null) {
              functionText.append(':').append(typeString);
            }
          }

          // Variables owned by jsClass are fields to assign. Variables from elsewhere, such as
          // superclass constructor parameters, feed the super call.
          if (JSResolveUtil.findParent(variable) == jsClass) {
            // close a pending super constructor call
            if (hadSuperClassConstructorInitializationBefore) {
              initialization.append(')').append(semicolon).append('\n');
              hadSuperClassConstructorInitializationBefore = false;
            }

            if (parameterName.equals(name)) {
              // A parameter with the same name as its field needs an explicit qualifier. A mangled
              // name uses "this[" unless the name already has brackets, and a # private field uses
              // "this.#".
              initialization.append(mangle ? hasBracket ? "this" : "this[" : JSUtils.isPrivateSharpItem(variable) ? "this.#" : "this.");
            } else {
              final String qualifier = JSClassUtils.getDefaultFieldQualifier(jsClass, true);
              if (qualifier != null) {
                // When mangling, the qualifier's last character is dropped and a bracket opened
                // instead, to match the "]" appended below.
                if (mangle && qualifier.length() > 1) {
                  initialization.append(qualifier, 0, qualifier.length() - 1);
                  if (!hasBracket) {
                    initialization.append("[");
                  }
                }
                else {
                  initialization.append(qualifier);
                }
              }
            }
            initialization.append(insertedOwnName)
              .append(mangle && !hasBracket ? "]" : "")
              .append(" = ").append(parameterName).append(semicolon).append("\n");
          } else {
            // Back-to-back foreign variables share one call: the first opens "super(" and later
            // ones add ", name".
            initialization
              .append(hadSuperClassConstructorInitializationBefore ? ", " : "super(").append(parameterName);
            hadSuperClassConstructorInitializationBefore = true;
            hadSuperClassConstructorInitialization = true;
          }
        }
        // A super call still open at the end is closed here. If the class has superclasses, is
        // JavaScript family, and received no super arguments, "super();" is put at the start of
        // the body.
        if (hadSuperClassConstructorInitializationBefore) {
          initialization.append(")").append(semicolon).append("\n");
        } else if (DialectDetector.isJavaScriptFamily(jsClass) && !hadSuperClassConstructorInitialization && ((JSClass)jsClass).getSuperClasses().length > 0) {
          initialization.insert(0, "super()" + semicolon + "\n");
        }

        functionText.append(") {\n");
        functionText.append(initialization);
        functionText.append("}");
        return functionText.toString();
      }

      @Override
      public Set<JSElement> getElementsToProcess() {
        // Returns superclass constructor parameters ahead of the base selection, in order and
        // without repeats.
        LinkedHashSet<JSElement> vars = new LinkedHashSet<>();
        addConstructorVars(vars, jsClass);
        vars.addAll(super.getElementsToProcess());
        return vars;
      }
    };
  }

  /**
   * Adds the parameters of the superclass constructor that JSConstructorChecker reports as
   * non-trivial; nothing is added when there is none. The unchecked cast puts JSParameter objects
   * into a collection of T.
   */
  static <T extends JSElement> void addConstructorVars(@NotNull final Collection<T> vars,
                                                       @NotNull PsiElement jsClass) {
    JSFunction nontrivialSuperClassConstructor = JSConstructorChecker.getNontrivialSuperClassConstructor((JSClass)jsClass);

    // For an overloaded superclass constructor, the parameters come from the last overload.
    if (nontrivialSuperClassConstructor instanceof TypeScriptFunction && ((TypeScriptFunction)nontrivialSuperClassConstructor).isOverloadDeclaration()) {
      // take arguments from the last overload
      nontrivialSuperClassConstructor = TypeScriptPsiUtil.getLastOverload((TypeScriptFunction) nontrivialSuperClassConstructor);
    }

    if (nontrivialSuperClassConstructor != null) {
      final JSParameter[] variables = nontrivialSuperClassConstructor.getParameterVariables();
      for (JSParameter variable : variables) {
        vars.add((T)variable);
      }
    }
  }

  @NotNull
  static String mangleParameterName(@NotNull String name) {
    final StringBuilder builder = new StringBuilder();
    if (name.startsWith("[") && name.endsWith("]")) {
      name = name.substring(1, name.length() - 1);
    }
    for (int i = 0; i < name.length(); i++) {
      char iChar = name.charAt(i);
      if ((i == 0 && !Character.isJavaIdentifierStart(iChar)) ||
          (i != 0 && !Character.isJavaIdentifierPart(iChar))) {
        builder.append('_');
      } else {
        if (i == 0 && Character.isUpperCase(iChar)) iChar = Character.toLowerCase(iChar);
        builder.append(iChar);
      }
    }
    return builder.toString();
  }

  @Override
  protected void collectCandidates(PsiElement clazz, Collection<JSChooserElementNode> candidates) {
    // Chooser candidates are the class's variables plus, from TypeScriptGenerateConstructorUtil,
    // its TypeScript constructor overloads.
    collectJSVariables(clazz, candidates, false, false, true, true, false, false, true);
    TypeScriptGenerateConstructorUtil.addTypeScriptOverloadCandidates(clazz, candidates);
  }

  @Override
  protected boolean isValidForTarget(final PsiElement target) {
    return BaseJSGenerateAction.isClassWithMembersToGenerate(target);
  }

  @Override
  protected boolean canHaveEmptySelectedElements() {
    // With nothing selected, generation still runs, and the constructor then holds only superclass
    // parameters or is empty.
    return true;
  }
}
