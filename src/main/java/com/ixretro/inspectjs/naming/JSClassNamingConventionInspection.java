/*
 * Flags JavaScript classes, and functions whose own doc comment explicitly marks them as a class,
 * when isInvalidName rejects their names, and supplies default regex and length bounds.
 * buildErrorString gives a class or a constructor message depending on whether the reported
 * element's nearest JSClass-or-JSFunction ancestor is a class. A rename fix is attached.
 */
package com.ixretro.inspectjs.naming;

import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.highlighting.JSFixFactory;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.ixretro.inspectjs.BaseInspectionVisitor;
import com.ixretro.inspectjs.InspectionJSBundle;
import com.ixretro.inspectjs.InspectionJSFix;
import com.ixretro.inspectjs.JSGroupNames;

import org.jetbrains.annotations.NotNull;

public class JSClassNamingConventionInspection extends ConventionInspection {
    @Override protected String getDefaultRegex(){
        // The first character must be an uppercase ASCII letter, and the rest may only be ASCII
        // letters, so digits, underscores and $ fall outside the pattern.
        return "[A-Z][a-zA-Z]*";
    }

    @Override protected int getDefaultMinLength(){
        return 4;
    }

    @Override protected int getDefaultMaxLength(){
        return 32;
    }

    @Override
    @NotNull
    public String getDisplayName() {
        return InspectionJSBundle.message("class.naming.convention.display.name");
    }

    @Override
    @NotNull
    public String getGroupDisplayName() {
        return JSGroupNames.NAMING_CONVENTIONS_GROUP_NAME;
    }

    @Override protected InspectionJSFix buildFix(PsiElement location){
        return JSFixFactory.getInstance().renameFix();        
    }

    @Override protected boolean buildQuickFixesOnlyForOnTheFlyErrors(){
        return true;
    }

    public String buildErrorString(Object... args){
        final PsiElement classElement = (PsiElement) args[0];
        // The element's own type is skipped, so a class name identifier finds its JSClass, while a
        // function's element finds its JSFunction and gets the constructor wording.
        final boolean class_p = PsiTreeUtil.getParentOfType(classElement, JSClass.class, JSFunction.class) instanceof JSClass;
        final String name = classElement.getText();
        assert name != null;
        // Length is tested before the regex, so a name such as "Foo" (3 < 4) reports too short
        // even though it matches the pattern.
        if(name.length() < getMinLength()){
            return InspectionJSBundle.message(class_p ? "class.name.is.too.short.error.string" : "constructor.name.is.too.short.error.string", name);
        } else if(name.length() > getMaxLength()){
            return InspectionJSBundle.message(class_p ? "class.name.is.too.long.error.string" : "constructor.name.is.too.long.error.string", name);
        } else{
            return InspectionJSBundle.message(class_p ? "class.name.doesnt.match.regex.error.string" : "constructor.name.doesnt.match.regex.error.string", name, getRegex());
        }
    }

    public BaseInspectionVisitor buildVisitor(){
        return new Visitor();
    }



    private class Visitor extends BaseInspectionVisitor {
      public void visitJSFunctionDeclaration(@NotNull JSFunction function){
        super.visitJSFunctionDeclaration(function);
        // The name is checked first, so the doc comment is only looked up for names that already
        // fail.
        if(!isInvalidName(function)){
          return;
        }
        final JSDocComment jsDocComment = JSDocumentationUtils.findOwnDocComment(function);
        // Functions without an explicit class tag are never reported, whatever their names.
        if(jsDocComment != null && jsDocComment.isClassExplicitly()){
          registerFunctionError(function);
        }
      }

      public void visitJSClass(JSClass aClass){
	super.visitJSClass(aClass);
	if(isInvalidName(aClass)){
          registerError(aClass.getNameIdentifier());
	}
      }
    }
}
