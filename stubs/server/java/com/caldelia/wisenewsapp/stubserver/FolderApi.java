// The stand-in news server's folder endpoints: folder trees with counts, filters, features, push folders, mClip share, front pages.
package com.caldelia.wisenewsapp.stubserver;

import com.caldelia.wisenewsapp.stubserver.NewsServer.Reply;
import com.caldelia.wisenewsapp.stubserver.NewsServer.Req;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

class FolderApi {

    static void register(NewsServer server) {
        Store store = server.store();
        server.on("getCategoryWithNum", q -> {
            JSONObject out = NewsServer.ok();
            JSONObject cats = store.data.getJSONObject("folders");
            JSONObject account = AccountApi.account(store, q, q.session, "");
            for (String section : Store.keys(cats)) {
                if (section.equals("category_FRONT_PAGE") && !account.optString("frontPageEnable").equals("1")) continue;
                out.put(section, tree(store, q, cats.getJSONArray(section), false));
            }
            return out;
        });
        server.on("getPushFolders", q -> {
            JSONObject cats = store.data.getJSONObject("folders");
            return NewsServer.ok().put("category", tree(store, q, cats.getJSONArray("category"), true))
                    .put("category_DIYFD", tree(store, q, cats.getJSONArray("category_DIYFD"), true));
        });
        server.on("setPushFolders", q -> {
            Set<String> chosen = new LinkedHashSet<>();
            for (String f : Store.strings(q.body.optJSONArray("folderIds"))) {
                if (store.folder(f) != null && store.folder(f).optString("pushEnable").equals("1")) chosen.add(f);
            }
            store.pushFolders.put(q.session.key() + "/" + q.session.device, chosen);
            return NewsServer.ok();
        });
        server.on("pushHighlightFolder", q -> {
            if (store.folder(q.s("folderId")) == null) return NewsServer.code("50001");
            JSONArray devices = new JSONArray();
            for (String device : store.pushFolders.keySet()) if (store.pushFolders.get(device).contains(q.s("folderId"))) devices.put(device);
            store.folderPushes.add(new JSONObject().put("user", q.session.key()).put("folderId", q.s("folderId")).put("devices", devices)
                    .put("time", System.currentTimeMillis()));
            return NewsServer.ok();
        });
        server.on("shareMClips", q -> {
            if (!store.folderType(q.s("mClipId")).startsWith("mclip") || !q.s("emailAddress").contains("@")) return NewsServer.code("50001");
            JSONObject f = store.folder(q.s("mClipId"));
            store.mClipShares.add(new JSONObject().put("user", q.session.key()).put("emailAddress", q.s("emailAddress"))
                    .put("mClipId", q.s("mClipId")).put("url", q.base + f.optString("url")).put("time", System.currentTimeMillis()));
            return NewsServer.ok();
        });
        server.on("getAllFilters", q -> {
            JSONObject out = NewsServer.ok();
            JSONObject base = store.data.getJSONObject("filters");
            JSONObject own = store.data.getJSONObject("filtersByType").optJSONObject(q.s("folderType"));
            for (String key : Store.keys(base)) out.put(key, own != null && own.has(key) ? own.get(key) : base.get(key));
            return out;
        });
        server.on("getFeatures", q -> {
            JSONObject f = features(store, q.s("folderType"));
            return NewsServer.ok().put("featureLists", f.get("featureLists")).put("editFeatureLists", f.get("editFeatureLists"))
                    .put("listingFeatureLists", f.get("listingFeatureLists"));
        });
        server.on("getFrontPageImage", q -> {
            JSONObject f = store.folder(q.seg(1));
            if (f == null || !f.has("days")) return Reply.notFound();
            SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
            day.setTimeZone(java.util.TimeZone.getTimeZone("Asia/Hong_Kong"));
            long daysAgo = (day.parse(day.format(new java.util.Date())).getTime() - day.parse(q.seg(0)).getTime()) / 86400000L;
            Set<String> days = new LinkedHashSet<>(Store.strings(f.getJSONArray("days")));
            return days.contains(String.valueOf(daysAgo)) ? Reply.png(Store.png(q.seg(1) + q.seg(0), 300, 420)) : Reply.notFound();
        });
    }

    static JSONObject features(Store store, String folderType) throws Exception {
        JSONObject all = store.data.getJSONObject("features");
        return all.has(folderType) ? all.getJSONObject(folderType) : all.getJSONObject("folder");
    }

    /** The folder tree in the request's language, with counts (or the device's push ticks). */
    static JSONArray tree(Store store, Req q, JSONArray items, boolean push) throws Exception {
        JSONArray out = new JSONArray();
        String lang = q.s("language");
        for (JSONObject f : Store.list(items)) {
            String cat = f.getString("catPath");
            JSONObject o = new JSONObject().put("name", Store.name(f, lang)).put("catPath", cat).put("type", store.folderType(cat))
                    .put("url", f.has("url") ? q.base + f.getString("url") : "").put("readOnly", "0")
                    .put("pushEnable", f.optString("pushEnable", "0"));
            if (push) {
                o.put("deviceEnable", pushSet(store, q.session).contains(cat) ? "1" : "0");
            } else {
                JSONArray ids = new JSONArray();
                for (JSONObject h : store.highlights(q.session)) if (h.optString("folderId").equals(cat)) ids.put(h.getString("savedHighlightId"));
                int count = cat.equals("my_favourites") ? FavouriteApi.docs(store, q.session).size()
                        : cat.equals("deleted_articles") ? store.deleted(q.session).size() : store.folderArticles(cat).size();
                o.put("showCounter", f.has("days") ? "0" : "1").put("count", String.valueOf(count))
                        .put("highlightFolder", ids.length() > 0 ? "1" : "0").put("savedHighlightIds", ids);
            }
            if (f.has("categoryItem")) o.put("categoryItem", tree(store, q, f.getJSONArray("categoryItem"), push));
            out.put(o);
        }
        return out;
    }

    /** The folders this device gets pushes for; until it chooses, the user's seeded set. */
    static Set<String> pushSet(Store store, Store.Session s) throws Exception {
        String key = s.key() + "/" + s.device;
        if (!store.pushFolders.containsKey(key)) {
            JSONArray seeded = store.data.getJSONObject("pushFolders").optJSONArray(s.key());
            store.pushFolders.put(key, new LinkedHashSet<>(Store.strings(seeded)));
        }
        return store.pushFolders.get(key);
    }
}
