// The stand-in news server's article endpoints: listings, search, one article, similar articles, images, custom order, web pages.
package com.caldelia.wisenewsapp.stubserver;

import com.caldelia.wisenewsapp.stubserver.NewsServer.Reply;
import com.caldelia.wisenewsapp.stubserver.NewsServer.Req;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class DocumentApi {

    static final String CUSTOM = "ASC:custom-folder-doc";

    /** An ordered result: the articles and, for the custom order, how many are not in it. */
    static class Listing {
        List<Store.Article> list = new ArrayList<>();
        int unsorted = -1;
        Map<Store.Article, Integer> similar = new LinkedHashMap<>();
    }

    /** Filters, orders (custom order: saved part first, the rest newest first) and groups similar articles. */
    static Listing listing(Store store, Store.Session s, Store.Filter f, String sortOrder, boolean cluster) throws Exception {
        Listing out = new Listing();
        List<Store.Article> found = store.find(f, s);
        List<Store.Article> ordered = new ArrayList<>();
        int sortedCount = 0;
        if (sortOrder.equals(CUSTOM)) {
            for (String id : store.customSort.getOrDefault(f.folderId, new ArrayList<>())) {
                Store.Article a = store.article(id);
                if (found.contains(a) && !ordered.contains(a)) ordered.add(a);
            }
            sortedCount = ordered.size();
            found.removeAll(ordered);
            Store.sort(found, "DESC:publishDate");
        } else {
            Store.sort(found, sortOrder);
        }
        ordered.addAll(found);
        Map<String, Store.Article> first = new LinkedHashMap<>();
        for (int i = 0; i < ordered.size(); i++) {
            Store.Article a = ordered.get(i);
            String c = a.s("cluster");
            if (cluster && !c.isEmpty() && first.containsKey(c)) continue;
            if (!c.isEmpty()) first.put(c, a);
            out.list.add(a);
            // the badge counts what getSimilarDocuments lists for the article
            if (cluster && !c.isEmpty()) out.similar.put(a, similar(store, a, f.mediaType).size());
        }
        if (sortOrder.equals(CUSTOM)) {
            out.unsorted = 0;
            for (int i = 0; i < out.list.size(); i++) if (ordered.indexOf(out.list.get(i)) >= sortedCount) out.unsorted++;
        }
        return out;
    }

    /** The rest of the article's cluster, in any folder, of the media asked for (none: all). */
    static List<Store.Article> similar(Store store, Store.Article parent, String mediaType) throws Exception {
        List<Store.Article> list = new ArrayList<>();
        for (Store.Article a : store.articles) {
            if (a != parent && !parent.s("cluster").isEmpty() && a.s("cluster").equals(parent.s("cluster"))
                    && (mediaType.isEmpty() || store.mediaMatches(a, mediaType))) list.add(a);
        }
        return list;
    }

    static void register(NewsServer server) {
        Store store = server.store();
        server.on("getAllDocuments", q -> documents(store, q, Store.Filter.of(q.body, "dateRangePeriod"), true));
        server.on("searchByKeyword", q -> {
            Store.Filter f = Store.Filter.of(q.body, "dateRangePeriod");
            f.search = q.s("searchKeyword");
            if (q.s("searchScope").equals("all")) f.folderId = "";
            return documents(store, q, f, false);
        });
        server.on("getDocumentByDocId", q -> {
            Store.Article a = store.article(q.s("docId"));
            if (a == null) return NewsServer.code("50001");
            JSONObject d = store.doc(a, q.s("language"), new Store.Filter(), q.base, true);
            JSONArray images = new JSONArray();
            for (JSONObject c : a.cloud) images.put(new JSONObject().put("customImageId", c.getString("customImageId")).put("caption", c.getString("caption")));
            String type = q.s("isFavDoc").equals("1") ? "myfavourite-folder" : a.folders.isEmpty() ? "folder" : store.folderType(a.folders.iterator().next());
            return features(store, NewsServer.ok().put("document", d).put("customImage", images), type);
        });
        server.on("getSimilarDocuments", q -> {
            Store.Article parent = store.article(q.s("docId"));
            if (parent == null) return NewsServer.code("50001");
            List<Store.Article> list = similar(store, parent, q.s("mediaType"));
            Store.sort(list, q.s("sortOrder"));
            JSONObject out = page(store, q, list, new Store.Filter(), new LinkedHashMap<>());
            return features(store, out.put("total", String.valueOf(list.size())), "folder");
        });
        server.on("writeClickLog", q -> {
            for (String id : Store.strings(q.body.optJSONArray("docIds"))) {
                Store.Article a = store.article(id);
                if (a == null) continue;
                a.clicks++;
                store.clickLog.add(new JSONObject().put("user", q.session.key()).put("docId", a.docId).put("clickType", q.s("clickType"))
                        .put("time", System.currentTimeMillis()));
            }
            return NewsServer.ok();
        });
        server.on("getImageByDocId", q -> image(store, q, 1, 320, 200));
        server.on("getThumbnailImageByDocId", q -> image(store, q, 0, 96, 64));
        server.on("loadCustomSort", q -> {
            Store.Filter f = Store.Filter.of(q.body, "dateRangePeriod");
            Listing l = listing(store, q.session, f, CUSTOM, false);
            JSONArray docs = new JSONArray(), ids = new JSONArray();
            for (Store.Article a : l.list) {
                docs.put(store.doc(a, q.s("language"), f, q.base, true));
                ids.put(a.docId);
            }
            return NewsServer.ok().put("total", l.list.size()).put("noOfSortedDoc", l.list.size() - l.unsorted).put("documents", docs).put("docIds", ids);
        });
        NewsServer.Handler save = q -> {
            if (store.folder(q.s("folderId")) == null) return NewsServer.code("50001");
            List<String> order = new ArrayList<>();
            for (String id : Store.strings(q.body.optJSONArray("docIdList"))) {
                Store.Article a = store.article(id);
                if (a != null && !order.contains(a.docId)) order.add(a.docId);
            }
            for (String id : store.customSort.getOrDefault(q.s("folderId"), new ArrayList<>())) if (!order.contains(id)) order.add(id);
            store.customSort.put(q.s("folderId"), order);
            return NewsServer.ok();
        };
        server.on("saveCustomSort", save);
        server.on("saveCustomSortMClip", save);
        server.on("web", q -> {
            Store.Article a = store.article(q.seg(0));
            return a == null ? Reply.notFound() : Reply.html("<html><body><h1>" + a.s("headline") + "</h1><p>" + a.pub.getString("enPubName")
                    + ", " + Store.time(a.time) + "</p>" + a.s("content") + "</body></html>");
        });
        server.on("mclip", q -> {
            JSONObject f = store.folder(q.seg(0));
            if (f == null || !store.folderType(q.seg(0)).startsWith("mclip")) return Reply.notFound();
            StringBuilder html = new StringBuilder("<html><body><h1>" + f.getString("name") + "</h1><ul>");
            for (Store.Article a : listing(store, null, folderFilter(q.seg(0)), f.has("type") ? CUSTOM : "", false).list) {
                html.append("<li><a href=\"").append(q.base).append("/web/").append(a.docId).append("\">").append(a.s("headline")).append("</a></li>");
            }
            return Reply.html(html.append("</ul></body></html>").toString());
        });
    }

    static Store.Filter folderFilter(String folderId) {
        Store.Filter f = new Store.Filter();
        f.folderId = folderId;
        return f;
    }

    /** A getAllDocuments or searchByKeyword reply: the page, all ids, totals, tab counts and features. */
    static JSONObject documents(Store store, Req q, Store.Filter f, boolean withCategory) throws Exception {
        boolean cluster = q.s("clusterType").equals("1");
        String sortOrder = q.s("sortOrder");
        Listing l = listing(store, q.session, f, sortOrder, cluster);
        JSONObject out = page(store, q, l.list, f, l.similar).put("total", String.valueOf(l.list.size()));
        if (l.unsorted >= 0) out.put("unSortedTotal", String.valueOf(l.unsorted));
        JSONArray counts = new JSONArray();
        for (JSONObject m : Store.list(store.data.getJSONObject("filters").getJSONArray("mediaType"))) {
            Store.Filter g = Store.Filter.of(q.body, "dateRangePeriod");
            g.folderId = f.folderId;
            g.search = f.search;
            g.mediaType = m.getString("id");
            counts.put(new JSONObject().put("type", m.getString("value")).put("count", String.valueOf(listing(store, q.session, g, sortOrder, cluster).list.size())));
        }
        out.put("trackingCounts", counts);
        String folderId = q.s("folderId");
        if (withCategory && store.folder(folderId) != null) out.put("category", Store.name(store.folder(folderId), q.s("language")));
        return features(store, out, store.folderType(folderId));
    }

    /** The requested page (startIdx is 1-based; listAll "1" gives all) and every id in order. */
    static JSONObject page(Store store, Req q, List<Store.Article> list, Store.Filter f, Map<Store.Article, Integer> similar) throws Exception {
        int start = Math.max(1, parse(q.s("startIdx"), 1)), size = parse(q.s("pageSize"), 20);
        boolean all = q.s("listAll").equals("1");
        JSONArray docs = new JSONArray(), ids = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            Store.Article a = list.get(i);
            ids.put(a.docId);
            if (all || i >= start - 1 && i < start - 1 + size) {
                docs.put(store.doc(a, q.s("language"), f, q.base, !q.s("excerptEnable").equals("0")).put("similarCount", similar.getOrDefault(a, 0)));
            }
        }
        return NewsServer.ok().put("documents", docs).put("docIds", ids);
    }

    static JSONObject features(Store store, JSONObject out, String folderType) throws Exception {
        JSONObject f = FolderApi.features(store, folderType);
        return out.put("featureLists", f.get("featureLists")).put("editFeatureLists", f.get("editFeatureLists"))
                .put("listingFeatureLists", f.get("listingFeatureLists"));
    }

    static int parse(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    static Reply image(Store store, Req q, int first, int w, int h) throws Exception {
        Store.Article a = store.article(q.seg(0));
        int n = parse(q.seg(1), -1);
        if (a == null || n < first || n > a.src.getInt("images")) return Reply.notFound();
        return Reply.png(Store.png(a.docId + "/" + Math.max(n, 1), w, h));
    }
}
