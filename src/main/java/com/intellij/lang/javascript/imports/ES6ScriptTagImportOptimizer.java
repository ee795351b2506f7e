/*
 * Optimizes imports inside an HTML file's script tag by locating its embedded JavaScript and
 * delegating the analysis to ES6ImportOptimizer. The supports method decides applicability from
 * the script content's dialect through checkDialect.
 */
package com.intellij.lang.javascript.imports;

import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.psi.JSEmbeddedContent;
import com.intellij.lang.javascript.psi.util.JSUtils;
import com.intellij.psi.PsiFile;
import com.intellij.psi.xml.XmlFile;
import com.intellij.xml.util.HtmlUtil;

import java.util.Collection;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

public class ES6ScriptTagImportOptimizer extends JSModuleImportOptimizerBase {
  @Override
  @NotNull
  public Collection<UnusedModuleInfo> getModulesInfo(PsiFile file) {
    // Non-HTML XML files and files without script content yield an empty list, which makes the
    // base processFile return a no-op.
    final JSEmbeddedContent jsContent = file instanceof XmlFile && HtmlUtil.isHtmlFile(file)
                                        ? JSUtils.findScriptTagContent((XmlFile)file) : null;
    final Collection<UnusedModuleInfo> modulesInfo = jsContent == null ? Collections.emptyList()
                                                                       : new ES6ImportOptimizer().getModulesInfo(jsContent);
    return modulesInfo;
  }

  @Override
  public boolean supports(PsiFile file) {
    if (!(file instanceof XmlFile)) {
      return false;
    }

    JSEmbeddedContent content = JSUtils.findScriptTagContent((XmlFile)file);
    // Unlike getModulesInfo, this accepts any XmlFile with script content, not only HTML. The
    // dialect must still pass checkDialect.
    return content != null && checkDialect(DialectDetector.dialectOfElement(content));
  }
}
