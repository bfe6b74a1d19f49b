// The stand-in news server's editing endpoints: select by rule, labels, copy, move, delete, deleted articles and restore.
package com.caldelia.wisenewsapp.stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class EditApi {

    static void register(NewsServer server) throws Exception {
        Store store = server.store();
        JSONObject seeded = store.data.getJSONObject("deleted");
        for (String user : Store.keys(seeded)) {
            Map<String, Set<String>> left = store.deleted.computeIfAbsent(user, k -> new java.util.LinkedHashMap<>());
            for (String id : Store.keys(seeded.getJSONObject(user))) left.put(id, new LinkedHashSet<>(Store.strings(seeded.getJSONObject(user).getJSONArray(id))));
        }
        server.on("filterDocuments", q -> {
            String type = q.s("filterType"), value = q.s("filterValue");
            JSONArray ids = new JSONArray();
            for (Store.Article a : store.find(Store.Filter.of(q.body, "dateRangePeriod"), q.session)) {
                boolean match = type.equals("myFavourite") ? store.favourites(q.session).contains(a.intDocId)
                        : type.equals("mustRead") ? a.mustRead.equals("1") : a.tone.equals(value);
                if (match) ids.put(a.docId);
            }
            return NewsServer.ok().put("docIds", ids);
        });
        server.on("updateAttributes", q -> {
            String type = q.s("contentType"), value = q.s("contentValue");
            for (String id : Store.strings(q.body.optJSONArray("docIds"))) {
                Store.Article a = store.article(id);
                if (a == null) return NewsServer.code("50001");
                switch (type) {
                    case "mustRead": a.mustRead = value; break;
                    case "tone": a.tone = value; break;
                    case "removeLabels": a.mustRead = "0"; a.tone = "0"; break;
                    case "translatedHeadline": a.translatedHeadline = value; break;
                    case "translatedContent": a.translatedContent = value; break;
                    case "remarks": a.remarks = value; break;
                    default: return NewsServer.code("50001");
                }
            }
            return NewsServer.ok();
        });
        server.on("addDocuments", q -> {
            String action = q.s("actionType");
            List<String> sources = Store.strings(q.body.optJSONArray("srcFolderIds"));
            List<String> targets = Store.strings(q.body.optJSONArray("targetFolderIds"));
            for (String t : targets) if (store.folder(t) == null) return NewsServer.code("50001");
            for (String id : Store.strings(q.body.optJSONArray("docIds"))) {
                Store.Article a = store.article(id);
                if (a == null) return NewsServer.code("50001");
                if (action.equals("move") || action.equals("delete")) {
                    Set<String> left = new LinkedHashSet<>();
                    for (String src : sources) {
                        if (Store.isFavourites(src)) store.favourites(q.session).remove(a.intDocId);
                        else left.addAll(leave(store, a, src));
                    }
                    if (action.equals("delete") && !left.isEmpty()) {
                        store.deleted(q.session).computeIfAbsent(a.docId, k -> new LinkedHashSet<>()).addAll(left);
                    }
                }
                if (action.equals("move") || action.equals("copy")) for (String t : targets) store.addToFolder(a, t);
            }
            return NewsServer.ok();
        });
        server.on("getDeletedDocuments", q -> {
            Map<String, Set<String>> deleted = store.deleted(q.session);
            List<Store.Article> list = new ArrayList<>();
            for (String id : deleted.keySet()) list.add(store.article(id));
            Store.sort(list, q.s("sortOrder"));
            JSONObject out = DocumentApi.page(store, q, list, new Store.Filter(), new java.util.HashMap<>());
            for (int i = 0; i < out.getJSONArray("documents").length(); i++) {
                JSONObject d = out.getJSONArray("documents").getJSONObject(i);
                JSONArray cats = new JSONArray();
                for (String f : deleted.get(d.getString("docId"))) cats.put(new JSONObject().put("name", Store.name(store.folder(f), q.s("language"))).put("catPath", f));
                d.put("categorys", cats);
            }
            return out.put("total", String.valueOf(list.size()));
        });
        server.on("restoreDocuments", q -> {
            Map<String, Set<String>> deleted = store.deleted(q.session);
            for (String id : Store.strings(q.body.optJSONArray("docIds"))) {
                Store.Article a = store.article(id);
                Set<String> left = a == null ? null : deleted.get(a.docId);
                if (left == null) return NewsServer.code("50001");
                for (String f : Store.strings(q.body.optJSONArray("folderIds"))) {
                    if (left.remove(f)) store.addToFolder(a, f);
                }
                if (left.isEmpty()) deleted.remove(a.docId);
            }
            return NewsServer.ok();
        });
    }

    /** Takes the article out of the folder and its sub-folders ("all": out of every folder); returns the folders it left. */
    static Set<String> leave(Store store, Store.Article a, String src) {
        Set<String> left = new LinkedHashSet<>();
        for (String f : a.folders) if (src.equals("all") || store.under(f, src)) left.add(f);
        a.folders.removeAll(left);
        return left;
    }
}
