// The stand-in news server's filter endpoints: publication search and saved highlights (per user) with their counts.
package com.caldelia.wisenewsapp.stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Locale;

class FilterApi {

    private static final String[] FIELDS = {"language", "keyword", "folderId", "author", "fromDate", "toDate", "savedHighlightName", "regionTypes", "pubTypes", "pubIds"};

    static void register(NewsServer server) {
        Store store = server.store();
        server.on("getPubList", q -> {
            JSONArray out = new JSONArray();
            String text = q.s("queryString").toLowerCase().trim();
            for (JSONObject p : Store.list(store.data.getJSONArray("publications"))) {
                String names = (p.getString("enPubName") + " " + p.getString("cnPubName") + " " + p.getString("pubCode")).toLowerCase();
                if (!text.isEmpty() && names.contains(text)) {
                    out.put(new JSONObject().put("pubId", p.getString("pubId")).put("enPubName", p.getString("enPubName"))
                            .put("cnPubName", p.getString("cnPubName")).put("pubCode", p.getString("pubCode")));
                }
            }
            return NewsServer.ok().put("publication", out);
        });
        server.on("getSavedHighlightList", q -> {
            JSONArray out = new JSONArray();
            for (JSONObject h : store.highlights(q.session)) out.put(view(store, q.session, h));
            return NewsServer.ok().put("savedHighlightList", out);
        });
        server.on("setSavedHighlight", q -> {
            String action = q.s("actionType"), id = q.s("savedHighlightId");
            JSONObject h = null;
            for (JSONObject x : store.highlights(q.session)) if (x.getString("savedHighlightId").equals(id)) h = x;
            if (action.equals("delete")) {
                if (h == null) return NewsServer.code("50003");
                store.highlights(q.session).remove(h);
                return NewsServer.ok().put("savedHighlight", view(store, q.session, h));
            }
            if (q.s("savedHighlightName").trim().isEmpty() || store.folder(q.s("folderId")) == null) return NewsServer.code("50003");
            if (action.equals("add")) {
                h = new JSONObject().put("savedHighlightId", store.newId("H")).put("showCounter", 1);
                store.highlights(q.session).add(h);
            } else if (h == null) {
                return NewsServer.code("50003");
            }
            for (String key : FIELDS) h.put(key, q.body.has(key) ? q.body.get(key) : "");
            h.put("dateRangePeriod", q.s("dateRangePeriods"));
            return NewsServer.ok().put("savedHighlight", view(store, q.session, h));
        });
        server.on("getNewArrivalBySavedHighlight", q -> {
            JSONObject h = null;
            for (JSONObject x : store.highlights(q.session)) if (x.getString("savedHighlightId").equals(q.s("savedHighlightId"))) h = x;
            if (h == null) return NewsServer.code("50003");
            long since;
            try {
                since = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(q.s("lastViewedTime")).getTime();
            } catch (Exception e) {
                since = 0;
            }
            int all = 0, fresh = 0;
            for (Store.Article a : store.find(Store.Filter.of(h, "dateRangePeriod"), q.session)) {
                all++;
                if (store.arrival(a, h.getString("folderId")) > since) fresh++;
            }
            return NewsServer.ok().put("noOfArticle", all).put("noOfNewArticle", fresh);
        });
    }

    /** A saved highlight as the app reads it: both date keys, its article count and source names. */
    static JSONObject view(Store store, Store.Session s, JSONObject h) throws Exception {
        JSONObject v = new JSONObject(h.toString());
        v.put("dateRangePeriods", h.optString("dateRangePeriod"));
        if (!v.has("regionTypes") || !(v.get("regionTypes") instanceof JSONArray)) v.put("regionTypes", new JSONArray());
        if (!v.has("pubTypes") || !(v.get("pubTypes") instanceof JSONArray)) v.put("pubTypes", new JSONArray());
        if (!v.has("pubIds") || !(v.get("pubIds") instanceof JSONArray)) v.put("pubIds", new JSONArray());
        v.put("articleCount", store.find(Store.Filter.of(v, "dateRangePeriod"), s).size());
        JSONArray names = new JSONArray();
        for (String id : Store.strings(v.getJSONArray("pubIds"))) {
            JSONObject p = store.pubs.get(id);
            if (p != null) names.put(new JSONObject().put("id", id).put("name", Store.pubName(p, v.optString("language").isEmpty() ? "en-zh" : v.optString("language")))
                    .put("value", p.getString("pubCode")));
        }
        return v.put("pubNames", names);
    }
}
