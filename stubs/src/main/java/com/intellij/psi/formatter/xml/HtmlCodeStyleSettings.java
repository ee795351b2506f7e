// Stand-in for the host IDE's API (not the host): only what this plug-in calls.
package com.intellij.psi.formatter.xml;

import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CustomCodeStyleSettings;

/**
 * Keeps five HTML options; the IDE's class also has others, such as HTML_ALIGN_ATTRIBUTES.
 */
public class HtmlCodeStyleSettings extends CustomCodeStyleSettings {
  public CodeStyleSettings.QuoteStyle HTML_QUOTE_STYLE = CodeStyleSettings.QuoteStyle.Double;
  public boolean HTML_ENFORCE_QUOTES = false;
  public String HTML_INLINE_ELEMENTS =
    "a,abbr,acronym,b,basefont,bdo,big,br,cite,cite,code,dfn,em,font,i,img,input,kbd,label,q,s,samp,select,small,span,strike,strong," +
    "sub,sup,textarea,tt,u,var";
  public String HTML_DONT_ADD_BREAKS_IF_INLINE_CONTENT = "title,h1,h2,h3,h4,h5,h6,p";
  public String HTML_DO_NOT_INDENT_CHILDREN_OF = "html,body,thead,tbody,tfoot";

  public HtmlCodeStyleSettings(CodeStyleSettings container) {
    super("HTMLCodeStyleSettings", container);
  }
}
