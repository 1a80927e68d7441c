/*
 * Turns the nested bookmarks JSON of a DjVu document into a TocTree, recursing once per nesting
 * level and passing each new node as the parent of its children.
 */
package org.zenvovel.djvu;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import toc.TocTree;

abstract class DjVuTocBuilder {
    private static void addTocEntries(TocTree parent, JSONArray children) throws JSONException {
        for (int i = 0; i < children.length(); i++) {
            JSONObject info = children.getJSONObject(i);
            TocTree element = new TocTree(
                parent,
                info.getString("title"),
                info.isNull("page") ? null : info.getInt("page")
            );
            addTocEntries(element, info.getJSONArray("children"));
        }
    }

    static TocTree buildToc(JSONArray children) throws JSONException {
        TocTree result = new TocTree();
        addTocEntries(result, children);
        // An outline with no entries yields null instead of an empty tree.
        return result.hasEntries() ? result : null;
    }
}
