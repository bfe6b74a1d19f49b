// The stand-in news server's favourites endpoints, kept per user.
package com.caldelia.wisenewsapp.stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

class FavouriteApi {

    static void register(NewsServer server) {
        Store store = server.store();
        server.on("getMyFavouriteDocIds", q -> {
            JSONArray ids = new JSONArray();
            for (Store.Article a : docs(store, q.session)) ids.put(a.intDocId);
            return NewsServer.ok().put("intDocIds", ids);
        });
        server.on("getMyFavouriteDocumentsByDocIds", q -> {
            JSONArray out = new JSONArray();
            for (String id : Store.strings(q.body.optJSONArray("intDocIds"))) {
                Store.Article a = store.article(id);
                if (a == null || !store.favourites(q.session).contains(a.intDocId)) continue;
                JSONObject d = store.doc(a, "en-zh", new Store.Filter(), q.base, true);
                JSONObject zh = store.doc(a, "zh-zh", new Store.Filter(), q.base, true);
                for (String key : new String[]{"headline", "section", "author", "source", "excerpt", "content", "columnName"}) {
                    d.put(key + "MultiLang", new JSONObject().put("enZh", d.getString(key)).put("enZhCN", d.getString(key))
                            .put("zh", zh.getString(key)).put("zhCN", zh.getString(key)));
                }
                out.put(d);
            }
            return NewsServer.ok().put("documents", out);
        });
        server.on("addMyFavourite", q -> {
            Store.Article a = store.article(q.s("docId"));
            if (a == null) return NewsServer.code("50001");
            if (q.s("actionType").equals("remove")) {
                store.favourites(q.session).remove(a.intDocId);
            } else if (!store.favourites(q.session).contains(a.intDocId)) {
                if (store.favourites(q.session).size() >= store.data.getInt("favouriteLimit")) return NewsServer.code("50006");
                store.favourites(q.session).add(a.intDocId);
            }
            return NewsServer.ok();
        });
        server.on("clearMyFavourite", q -> {
            store.favourites(q.session).clear();
            return NewsServer.ok();
        });
    }

    /** The user's favourite articles, newest favourite first. */
    static List<Store.Article> docs(Store store, Store.Session s) {
        List<Store.Article> out = new ArrayList<>();
        for (String id : store.favourites(s)) {
            Store.Article a = store.article(id);
            if (a != null) out.add(0, a);
        }
        return out;
    }
}
