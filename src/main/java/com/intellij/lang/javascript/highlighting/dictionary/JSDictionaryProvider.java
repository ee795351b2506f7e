/*
 * Implements the spellchecker's BundledDictionaryProvider by returning a fixed list of dictionary
 * file names, named after JavaScript and several popular packages and tools.
 */
package com.intellij.lang.javascript.highlighting.dictionary;

import com.intellij.spellchecker.BundledDictionaryProvider;

public class JSDictionaryProvider implements BundledDictionaryProvider {

  @Override
  public String[] getBundledDictionaries() {
    // A new array is built on every call, so a caller that changes the result cannot affect later
    // calls.
    return new String[]{
      "@angular.dic", "@types.dic", "angular.dic", "async.dic", "bluebird.dic", "cloudfront.dic", "core-js.dic", "debug.dic",
      "eslint.dic", "eslint-config-airbnb.dic", "express.dic", "firebase.dic", "graphql.dic",
      "heroku.dic", "javascript.dic", "lodash.dic", "prettier.dic", "redux.dic", "request.dic", "rxjs.dic",
      "vue.dic", "vuetify.dic", "vuex.dic", "zone.js.dic",
      "_javascript.dic"
    };
  }
}
