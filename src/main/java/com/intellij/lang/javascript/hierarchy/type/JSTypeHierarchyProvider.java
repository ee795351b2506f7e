/*
 * Works out which JavaScript class or named element the type hierarchy action should open on, and
 * builds and configures the browser for it. getTarget first asks getJSClass, which reads the
 * editor caret, an injected editor inside XML, or the selected PSI element, and only then falls
 * back to JSHierarchyUtils for a general target element. createHierarchyBrowser picks a class
 * browser for JSClass targets and a function browser for other named elements. browserActivated
 * then chooses the view the new browser opens with.
 */
package com.intellij.lang.javascript.hierarchy.type;

import com.intellij.codeInsight.TargetElementUtil;
import com.intellij.ide.hierarchy.HierarchyBrowser;
import com.intellij.ide.hierarchy.HierarchyProvider;
import com.intellij.ide.hierarchy.NotImplementedHierarchyBrowser;
import com.intellij.ide.hierarchy.TypeHierarchyBrowserBase;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.JavaScriptSupportLoader;
import com.intellij.lang.javascript.hierarchy.JSHierarchyUtils;
import com.intellij.lang.javascript.hierarchy.type.jsclass.JSTypeHierarchyBrowser;
import com.intellij.lang.javascript.hierarchy.type.jsfunction.JSFunctionHierarchyBrowser;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFile;
import com.intellij.lang.javascript.psi.JSInitializerOwner;
import com.intellij.lang.javascript.psi.JSNamedElement;
import com.intellij.lang.javascript.psi.JSPsiElementBase;
import com.intellij.lang.javascript.psi.ecmal4.JSClass;
import com.intellij.lang.javascript.psi.ecmal4.XmlBackedJSClassFactory;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.tree.injected.InjectedLanguageUtil;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.xml.XmlFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSTypeHierarchyProvider implements HierarchyProvider {
  @Override
  public PsiElement getTarget(@NotNull final DataContext dataContext) {
    // A class found through the editor or selection wins, so the ActionScript and SWF checks below
    // apply only to the fallback element.
    final JSClass aClass = getJSClass(dataContext);
    if (aClass != null) return aClass;
    // The lambda only forwards to JSHierarchyUtils, which picks a type hierarchy target at the
    // caret offset of the file it is given.
    final JSPsiElementBase element = JSHierarchyUtils.getElementFromContext(dataContext, (file, project, editor, offset) -> {
      return JSHierarchyUtils.getTypeHierarchyTargetElement(file, project, editor, offset);
    });
    if (element == null || !element.isValid()) return null;
    PsiFile psiFile = element.getContainingFile();
    VirtualFile file = psiFile.getVirtualFile();
    // Elements with no backing virtual file, elements read from a .swf (extension compared
    // case-insensitively), and elements in ActionScript files give no target, so the action is
    // unavailable for them.
    if (file == null || "swf".equalsIgnoreCase(file.getExtension()) || DialectDetector.isActionScript(psiFile)) return null;
    return element;
  }

  /**
   * Tries the sources in a fixed order and returns the first class found: the reference or name at
   * the caret, a class used as an initializer, an injected editor in XML, the caret's enclosing
   * class, and with no editor the selected PSI element; returns null without a project.
   */
  @Nullable
  private static JSClass getJSClass(final DataContext dataContext) {
    final Project project = dataContext.getData(CommonDataKeys.PROJECT);
    if (project == null) return null;
    final Editor editor = CommonDataKeys.EDITOR.getData(dataContext);

    if (editor != null) {
      PsiElement targetElement = TargetElementUtil.findTargetElement(editor, TargetElementUtil.REFERENCED_ELEMENT_ACCEPTED |
                                                                                             TargetElementUtil.ELEMENT_NAME_ACCEPTED);
      if (targetElement instanceof JSClass) return (JSClass) targetElement;
      // Covers a variable or field whose initializer is itself a class expression, so invoking the
      // action on the variable opens that class.
      if (targetElement instanceof JSInitializerOwner) {
        final JSExpression initializer = ((JSInitializerOwner)targetElement).getInitializer();
        if (initializer instanceof JSClass) return (JSClass) initializer;
      }

      PsiFile file = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());

      // In XML the caret may sit in injected JavaScript, so the lookup is repeated in the injected
      // editor without committing documents first.
      if (file instanceof XmlFile) {
        Editor injEditor = InjectedLanguageUtil.getEditorForInjectedLanguageNoCommit(editor, file);
        if (injEditor != null) {
          targetElement = TargetElementUtil.findTargetElement(injEditor, TargetElementUtil.REFERENCED_ELEMENT_ACCEPTED |
                                                                                         TargetElementUtil.ELEMENT_NAME_ACCEPTED);
          if (targetElement instanceof JSClass) return (JSClass) targetElement;
          // This offset comes from the host editor and is looked up in the host XML file, not in
          // the injected fragment.
          int offset = editor.getCaretModel().getOffset();
          final PsiElement elementAt = file.findElementAt(offset);
          final JSClass jsClass = PsiTreeUtil.getParentOfType(elementAt, JSClass.class);
          if (jsClass != null) return jsClass;
        }
        // If nothing was found at the caret, a Flex MXML or Bindows file stands for its own
        // XML-backed class.
        if (JavaScriptSupportLoader.isFlexMxmFile(file) || JavaScriptSupportLoader.isBindowsFile(file)) {
          return XmlBackedJSClassFactory.getXmlBackedClass((XmlFile)file);
        }
      } else if (file instanceof JSFile) {
        // In a plain JavaScript file the enclosing class of the caret is returned directly, even
        // when it is null, so no later fallback runs for JS files.
        int offset = editor.getCaretModel().getOffset();
        final PsiElement elementAt = file.findElementAt(offset);
        return PsiTreeUtil.getParentOfType(elementAt, JSClass.class);
      }
    } else {
      // Without an editor, for example from a project view selection, the selected PSI element is
      // used, and a file maps to the class it declares.
      final PsiElement psiElement = CommonDataKeys.PSI_ELEMENT.getData(dataContext);
      if (psiElement instanceof JSClass) return (JSClass) psiElement;
      if (psiElement instanceof JSFile) return JSPsiImplUtils.findClass((JSFile) psiElement);
      if (psiElement instanceof XmlFile) return XmlBackedJSClassFactory.getXmlBackedClass((XmlFile)psiElement);
    }
    return null;
  }

  /**
   * Any target that is neither a class nor a named element gets a browser reporting that the
   * hierarchy is not implemented.
   */
  @Override
  @NotNull
  public HierarchyBrowser createHierarchyBrowser(@NotNull PsiElement target) {
    if (target instanceof JSClass) return new JSTypeHierarchyBrowser(target.getProject(), (JSClass) target);
    if (target instanceof JSNamedElement) return new JSFunctionHierarchyBrowser(target.getProject(), (JSNamedElement) target);
    return new NotImplementedHierarchyBrowser(target);
  }

  /**
   * Interfaces open in the subtypes view, since an interface has no superclass chain to show;
   * classes and functions open in the full type hierarchy view.
   */
  @Override
  public void browserActivated(@NotNull HierarchyBrowser hierarchyBrowser) {
    if (hierarchyBrowser instanceof JSTypeHierarchyBrowser) {
      JSTypeHierarchyBrowser browser = (JSTypeHierarchyBrowser)hierarchyBrowser;
      String typeName = browser.isInterface() ? TypeHierarchyBrowserBase.SUBTYPES_HIERARCHY_TYPE : TypeHierarchyBrowserBase.TYPE_HIERARCHY_TYPE;
      browser.changeView(typeName);
    } else if (hierarchyBrowser instanceof JSFunctionHierarchyBrowser) {
      JSFunctionHierarchyBrowser browser = (JSFunctionHierarchyBrowser)hierarchyBrowser;
      browser.changeView(TypeHierarchyBrowserBase.TYPE_HIERARCHY_TYPE);
    }
  }
}
