/*
 * Rewrites a JavaScript or ActionScript function's parameter list in place to match a new ordered
 * list of parameter infos, and keeps usages, imports and JSDoc param tags in step. setParameters
 * first renames surviving parameters and rebinds their usages, then parses the new parameters from
 * throwaway function text and replaces, appends or deletes children of the existing list, so the
 * list node itself stays in the tree. Arrow functions get their parentheses added or dropped as
 * the count needs, optional parameters may get body initializers, and the list region is
 * reformatted. The JSDoc update runs last, so it matches tags against the final parameters.
 */
package com.intellij.lang.javascript.refactoring.changeSignature;

import com.intellij.lang.ASTNode;
import com.intellij.lang.javascript.DialectDetector;
import com.intellij.lang.javascript.DialectOptionHolder;
import com.intellij.lang.javascript.JSDocTokenTypes;
import com.intellij.lang.javascript.JSLanguageDialect;
import com.intellij.lang.javascript.JSTokenTypes;
import com.intellij.lang.javascript.documentation.JSDocumentationUtils;
import com.intellij.lang.javascript.psi.JSExpression;
import com.intellij.lang.javascript.psi.JSFunction;
import com.intellij.lang.javascript.psi.JSParameter;
import com.intellij.lang.javascript.psi.JSParameterList;
import com.intellij.lang.javascript.psi.JSParameterListElement;
import com.intellij.lang.javascript.psi.JSReferenceExpression;
import com.intellij.lang.javascript.psi.JSVarStatement;
import com.intellij.lang.javascript.psi.impl.JSChangeUtil;
import com.intellij.lang.javascript.psi.impl.JSPsiElementFactory;
import com.intellij.lang.javascript.psi.impl.JSPsiImplUtils;
import com.intellij.lang.javascript.psi.jsdoc.JSDocComment;
import com.intellij.lang.javascript.psi.jsdoc.JSDocTag;
import com.intellij.lang.javascript.refactoring.introduceParameter.JSIntroduceParameterHandler;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.usageView.UsageInfo;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.MultiMap;

import gnu.trove.TIntHashSet;
import gnu.trove.decorator.TIntHashSetDecorator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JSChangeSignatureUtil {

  /**
   * The parameters arrive in their new order, and an old index of -1 marks a parameter with no old
   * counterpart. Nothing changes if the function has no parameter list.
   */
  public static void setParameters(@NotNull JSFunction function,
                                   MultiMap<JSParameter, UsageInfo> paramsUsages,
                                   JSChangeSignatureProcessor.RequiredImportProcessor importProcessor,
                                   JSLanguageDialect lang,
                                   JSParameterInfo... parameters) {
    ApplicationManager.getApplication().assertWriteAccessAllowed();
    JSParameterList oldParamList = function.getParameterList();
    if (oldParamList == null) return;
    // Renaming happens before any element is replaced, so each old index still points into the
    // unchanged original list.
    for (JSParameterInfo p : parameters) {
      if (p.getOldIndex() != -1) {
        JSChangeSignatureProcessor.LOG.assertTrue(oldParamList.getParameters().length > p.getOldIndex());
        rename(oldParamList.getParameters()[p.getOldIndex()], p.getDeclarationText(), paramsUsages);
      }
      String type = p.getTypeText();
      // The type of an ActionScript rest parameter is not passed to import computation.
      if (StringUtil.isNotEmpty(type) && (!p.isRest() || !DialectDetector.isActionScript(function))) {
        importProcessor.computeImportsForType(type, function);
      }
      if (StringUtil.isNotEmpty(p.getInitializer())) {
        importProcessor.computeImportsForExpression(p.getInitializer(), function);
      }
    }

    DialectOptionHolder holder = lang != null ? lang.getOptionHolder() : null;

    final boolean isArrowFunction = function.isArrowFunction();

    final List<JSParameterListElement> newParameters;
    if (parameters.length > 0) {
      // Produces text such as "function dummy(a, b = 1);" parsed in the target dialect, so the new
      // elements carry that dialect's syntax.
      StringBuilder b = new StringBuilder("function dummy");
      JSChangeSignatureDialog.buildParameterListText(Arrays.asList(parameters), b, holder);
      b.append(";");
      JSFunction dummy = (JSFunction)JSChangeUtil.createJSTreeFromText(function.getProject(), b.toString(), lang).getPsi();
      newParameters = Arrays.asList(dummy.getParameters());
    }
    else {
      newParameters = Collections.emptyList();
    }
    // Matching works by position. With old (a, b) and three new parameters, slots 0 and 1 are
    // replaced and slot 2 is inserted before the last child, the closing parenthesis.
    for (int i = 0; i < newParameters.size(); i++) {
      if (i < oldParamList.getParameters().length) {
        oldParamList.getParameters()[i].replace(newParameters.get(i));
      }
      else {
        if (i > 0) {
          // A bare arrow parameter such as x => ... has no closing parenthesis to insert before,
          // so one is added before a second parameter goes in.
          if (isArrowFunction) {
            oldParamList = addParenthesesIfNeeded(oldParamList);
          }

          PsiElement prevElement = PsiTreeUtil.skipWhitespacesAndCommentsBackward(oldParamList.getLastChild());

          // A comma is added only when the nearest non-whitespace element before the last child is
          // not already a comma.
          if (prevElement == null || prevElement.getNode().getElementType() != JSTokenTypes.COMMA) {
            oldParamList.addBefore(JSChangeUtil.createCommaPsiElement(oldParamList), oldParamList.getLastChild());
          }
        }
        oldParamList.addBefore(newParameters.get(i), oldParamList.getLastChild());
      }
    }
    // Each pass deletes the first surplus parameter together with the preceding siblings back to
    // its comma. For (a, b, c) cut to one parameter, ", b" and then ", c" go. The walk stops at
    // the opening parenthesis, so removing a first parameter never deletes it.
    while (oldParamList.getParameters().length > newParameters.size()) {
      final JSParameterListElement parameter = oldParamList.getParameters()[newParameters.size()];
      PsiElement removeFrom = parameter;
      while (removeFrom.getNode().getElementType() != JSTokenTypes.COMMA) {
        final PsiElement prev = removeFrom.getPrevSibling();
        if (prev == null || prev.getNode().getElementType() == JSTokenTypes.LPAR) break;
        removeFrom = prev;
      }
      oldParamList.deleteChildRange(removeFrom, parameter);
    }
    // A single arrow parameter keeps or loses its parentheses as JSPsiImplUtils decides, and an
    // empty arrow list needs "()".
    if (isArrowFunction) {
      if (oldParamList.getParameters().length == 1) {
        final boolean parensRequired = JSPsiImplUtils.parensAroundArrowFunctionParametersRequired(oldParamList, function);
        oldParamList = !parensRequired ? removeParentheses(oldParamList) : addParenthesesIfNeeded(oldParamList);
      } else if (oldParamList.getParameters().length == 0) {
        oldParamList = addParenthesesIfNeeded(oldParamList);
      }
    }
    // Index i addresses both arrays because newParameters has the same length as parameters
    // whenever this loop runs. With a null dialect the holder is null, so every optional parameter
    // gets an initializer.
    for (int i = parameters.length - 1; i >= 0; i--) {
      if (parameters[i].isOptional() && (holder == null || !supportsDefaultParameterInitializer(lang))) {
        JSIntroduceParameterHandler.addOptionalParameterInitializer(function, newParameters.get(i).getName(),
                                                                    parameters[i].getDefaultValue(), null);
      }
    }

    // The reformat range starts at the previous sibling, so spacing between the list and what
    // precedes it is fixed as well.
    PsiElement prev = oldParamList.getPrevSibling();
    int startOffset = (prev != null)
                      ? prev.getTextRange().getStartOffset()
                      : oldParamList.getTextRange().getStartOffset();
    final int endOffset = oldParamList.getTextRange().getEndOffset();
    PsiFile file = function.getContainingFile();
    CodeStyleManager.getInstance(function.getProject()).reformatText(file, startOffset, endOffset);

    final PsiComment docComment = JSDocumentationUtils.findDocComment(function);
    if (docComment instanceof JSDocComment) {
      updateJSDocParameters(function, (JSDocComment) docComment);
    }
  }

  private static void updateJSDocParameters(JSFunction newFunction, JSDocComment docComment) {
    final JSDocumentationUtils.JSTagToParameterMap tagToParameterMap =
      JSDocumentationUtils.getTagToParameterMap(docComment, newFunction, null);
    final Map<Integer, JSParameterListElement> map = tagToParameterMap.getMatchedTags();

    final List<Integer> currentTagOrder = new ArrayList<>(map.size());
    final List<Integer> requiredTagOrder = new ArrayList<>(map.size());

    for (Map.Entry<Integer, JSParameterListElement> entry : map.entrySet()) {
      currentTagOrder.add(entry.getKey());
      requiredTagOrder.add(entry.getKey());
    }
    // Non-matched and rest tags never equal a required entry, so the loop below marks each of them
    // for removal.
    currentTagOrder.addAll(tagToParameterMap.getNonMatchedTags());
    if (tagToParameterMap.getRestDocTagIndex() != -1) currentTagOrder.add(tagToParameterMap.getRestDocTagIndex());
    ContainerUtil.sort(currentTagOrder);
    ContainerUtil.sort(requiredTagOrder, Comparator.comparingInt(o -> map.get(o).getTextOffset()));

    final List<Pair<Integer, String>> tagsToCreate = new ArrayList<>();
    // Holds tag indexes in a trove int set behind the java.util.Set interface.
    final Set<Integer> tagsToRemove = new TIntHashSetDecorator(new TIntHashSet());

    int requiredTagOrderIndex = 0;

    final JSDocTag[] tags = docComment.getTags();
    for (int currentTagOrderIndex = 0; currentTagOrderIndex < currentTagOrder.size(); currentTagOrderIndex++) {
      if (requiredTagOrderIndex < requiredTagOrder.size() &&
          currentTagOrder.get(currentTagOrderIndex).equals(requiredTagOrder.get(requiredTagOrderIndex))) {
        requiredTagOrderIndex++;
      } else {
        tagsToRemove.add(currentTagOrder.get(currentTagOrderIndex));
        int associatedTag = currentTagOrder.get(currentTagOrderIndex) + 1;
        // Unmatched param tags that directly follow a removed tag go with it. The bounds check
        // comes before tags[associatedTag] is read.
        while (!map.containsKey(associatedTag) && associatedTag < tags.length && "param".equals(tags[associatedTag].getName())) {
          tagsToRemove.add(associatedTag);
          associatedTag++;
        }
      }
    }

    // New tags go just after the highest tag index seen, or at 0 when no tags were collected.
    int insertionIndex = currentTagOrder.isEmpty() ? 0 : (currentTagOrder.get(currentTagOrder.size() - 1) + 1);

    // Each leftover required tag is recreated from its own text, followed by its trailing
    // unmatched param tags, all at the same insertion index.
    for (; requiredTagOrderIndex < requiredTagOrder.size(); requiredTagOrderIndex++) {
      final int requiredTagIndex = requiredTagOrder.get(requiredTagOrderIndex);
      final JSDocTag requiredTag = tags[requiredTagIndex];
      tagsToCreate.add(Pair.create(insertionIndex, getTagTextWithComment(requiredTag)));

      int associatedTag = requiredTagIndex + 1;

      while (!map.containsKey(associatedTag) && associatedTag < tags.length && "param".equals(tags[associatedTag].getName())) {
        tagsToCreate.add(Pair.create(insertionIndex, getTagTextWithComment(tags[associatedTag])));
        associatedTag++;
      }
    }

    if (!tagsToRemove.isEmpty() || !tagsToCreate.isEmpty()) {
      JSDocumentationUtils.createOrUpdateTagsWithInsertionIndexes(docComment, tagsToCreate, null, tagsToRemove);
    }
  }

  /**
   * Drops the tag's first character, the leading @, and appends the comment data after the tag.
   * Whitespace is kept only when more data follows, so multi-line descriptions survive the move.
   */
  private static String getTagTextWithComment(JSDocTag requiredTag) {
    final StringBuilder tagText = new StringBuilder(requiredTag.getText().substring(1));

    for (ASTNode node = requiredTag.getNode().getTreeNext();
         node != null && (node.getElementType() == JSDocTokenTypes.DOC_COMMENT_DATA ||
                          node.getElementType() == JSTokenTypes.WHITE_SPACE && node.getTreeNext() != null && node.getTreeNext().getElementType() == JSDocTokenTypes.DOC_COMMENT_DATA); node = node.getTreeNext()) {
      tagText.append(node.getText());
    }

    return tagText.toString();
  }

  /**
   * The name is actually declaration text from the parameter info. An unchanged name is a no-op,
   * and only JSParameter instances get their usages rebound.
   */
  private static void rename(@NotNull JSParameterListElement parameter, @NotNull String newName,
                             @NotNull MultiMap<JSParameter, UsageInfo> paramsUsages) {
    ApplicationManager.getApplication().assertWriteAccessAllowed();
    if (newName.equals(parameter.getName())) return;
    updateDeclaration(parameter, newName);
    if (parameter instanceof JSParameter) {
      rebindParameterUsages((JSParameter) parameter, newName, paramsUsages);
    }
  }

  private static void rebindParameterUsages(@NotNull JSParameter parameter, @NotNull String newName, @NotNull MultiMap<JSParameter, UsageInfo> paramsUsages) {
    for (UsageInfo parameterUsage : paramsUsages.get(parameter)) {
      // Reference expressions are rebound to the parameter, which picks up its new name. Other
      // references are told the new name directly.
      if (parameterUsage.getElement() instanceof JSReferenceExpression) {
        ((JSReferenceExpression)parameterUsage.getElement()).bindToElement(parameter);
      }
      else if (parameterUsage.getReference() != null) {
        parameterUsage.getReference().handleElementRename(newName);
      }
    }
  }

  /**
   * Parses the text as the sole parameter of a throwaway function and swaps in only its
   * declaration element, leaving the rest of the parameter node in place. Nothing happens if
   * either side has no declaration element.
   */
  private static void updateDeclaration(@NotNull JSParameterListElement parameter, @NotNull String newDeclarationText) {
    final PsiElement declarationElement = parameter.getDeclarationElement();
    if (declarationElement == null) return;

    JSFunction function = JSPsiElementFactory
      .createJSSourceElement("function(" + newDeclarationText + "){}", parameter, JSFunction.class);
    if (function.getParameters()[0].getDeclarationElement() == null) return;
    parameter.getDeclarationElement().replace(function.getParameters()[0].getDeclarationElement());
  }

  /**
   * A list whose last child is a closing parenthesis is returned unchanged. Otherwise the list is
   * reparsed inside "function dummy(...){}" and replaced. Callers must use the returned list,
   * because the element passed in is replaced in the tree.
   */
  @NotNull
  public static JSParameterList addParenthesesIfNeeded(@NotNull JSParameterList paramList) {
    ApplicationManager.getApplication().assertWriteAccessAllowed();
    final PsiElement lastChild = paramList.getLastChild();
    if (lastChild != null && lastChild.getNode().getElementType() == JSTokenTypes.RPAR)
      return paramList;

    final String text = "function dummy(" + paramList.getText() + "){}";
    final JSFunction root =
      JSPsiElementFactory.createJSSourceElement(text, paramList, JSFunction.class);
    final JSParameterList list =
      (JSParameterList)paramList.replace(ObjectUtils.assertNotNull(root.getParameterList()));
    return list;
  }

  /**
   * Strips one leading "(" and one trailing ")", then reparses, for example "(a)" as "let dummy =
   * a => x", to take an arrow parameter list without parentheses. The returned list replaces the
   * one passed in.
   */
  @NotNull
  private static JSParameterList removeParentheses(@NotNull JSParameterList paramList) {
    String text = paramList.getText();
    text = StringUtil.trimStart(text, "(");
    text = StringUtil.trimEnd(text, ")");
    text = "let dummy = " + text + " => x";
    final JSVarStatement root =
      JSPsiElementFactory.createJSStatement(text, paramList, JSVarStatement.class);
    final JSExpression initializer = root.getVariables()[0].getInitializer();
    final JSParameterList list =
      (JSParameterList)paramList.replace(((JSFunction)initializer).getParameterList());
    return list;
  }

  /**
   * True only for TypeScript, ECMA6 or ECMA4 dialects, where optional parameters take their
   * defaults in the parameter list. A null dialect gives false.
   */
  private static boolean supportsDefaultParameterInitializer(@Nullable JSLanguageDialect lang) {
    if (lang == null) return false;
    final DialectOptionHolder optionHolder = lang.getOptionHolder();
    return optionHolder.isTypeScript || optionHolder.isECMA6 || optionHolder.isECMA4;
  }
}
