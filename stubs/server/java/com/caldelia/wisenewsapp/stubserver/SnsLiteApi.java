// The stand-in news server's SNS Lite endpoints: campaigns per group, their social posts, counts, charts and subscriptions.
package com.caldelia.wisenewsapp.stubserver;

import com.caldelia.wisenewsapp.stubserver.NewsServer.Reply;
import com.caldelia.wisenewsapp.stubserver.NewsServer.Req;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class SnsLiteApi {

    /** The app's media ids (R.array.snsLite_mediaTypeId) and the post media names they stand for. */
    static final List<String> MEDIA_IDS = Arrays.asList("all", "facebook", "sinaweibo", "wechat", "forum", "blog", "instagram");
    static final List<String> MEDIA = Arrays.asList("ALL", "FACEBOOK", "SINA_WEIBO", "WECHAT", "FORUM", "BLOG", "INSTAGRAM");
    static final String[] LABELS = {"All", "Facebook", "Weibo", "WeChat", "Forum", "Blog", "Instagram"};
    static final List<String> SENTIMENTS = Arrays.asList("positive", "neutral", "negative");

    static void register(NewsServer server) throws Exception {
        Store store = server.store();
        JSONObject sns = store.data.getJSONObject("snsLite");
        server.on("isSocialLiteEnabled", q -> NewsServer.ok().put("action", "isSocialLiteEnabled").put("enabled", !campaigns(store, q).isEmpty()));
        server.on("getSNSLiteCampaignList", q -> {
            StringBuilder items = new StringBuilder();
            for (JSONObject c : campaigns(store, q)) {
                items.append(items.length() == 0 ? "" : ",").append("campaign@").append(c.getString("name")).append(':').append(c.getString("id"));
            }
            return NewsServer.ok().put("action", "getSNSLiteCampaignList").put("campaignItems", items.toString());
        });
        server.on("getSNSLiteCampaign", q -> {
            JSONObject c = campaign(store, q);
            if (c == null) return NewsServer.code("50001");
            JSONObject out = new JSONObject().put("id", c.getString("id")).put("name", c.getString("name")).put("delete", false)
                    .put("createUser", c.getString("createUser")).put("isFavourite", c.getBoolean("isFavourite")).put("nameLocalized", c.getJSONObject("nameLocalized"));
            JSONArray tabs = new JSONArray().put("all");
            for (int i = 1; i < MEDIA.size(); i++) {
                for (JSONObject p : Store.list(sns.getJSONArray("posts"))) {
                    if (p.getString("campaignId").equals(c.getString("id")) && p.getString("media").equals(MEDIA.get(i))) {
                        tabs.put(MEDIA_IDS.get(i));
                        break;
                    }
                }
            }
            return NewsServer.ok().put("action", "getSNSLiteCampaign").put("campaign", out).put("mediaTabList", tabs);
        });
        server.on("getSNSLiteMediaPostCount", q -> {
            if (campaign(store, q) == null) return NewsServer.code("50001");
            JSONObject out = NewsServer.ok().put("action", "getSNSLiteMediaPostCount");
            for (String id : MEDIA_IDS) if (!id.equals("instagram")) out.put(id, posts(store, q, id).size());
            return out;
        });
        server.on("getSNSLitePostList", q -> {
            if (campaign(store, q) == null) return NewsServer.code("50001");
            List<JSONObject> list = posts(store, q, q.s("mediaType"));
            int size = sns.getInt("pageSize"), page = Math.max(1, DocumentApi.parse(q.s("pageNum"), 1));
            JSONArray out = new JSONArray();
            for (int i = (page - 1) * size; i < Math.min(list.size(), page * size); i++) out.put(post(store, list.get(i), q));
            return NewsServer.ok().put("action", "getSNSLitePostList").put("rpostList", out);
        });
        server.on("getSNSLiteChartData", q -> {
            if (campaign(store, q) == null) return NewsServer.code("50001");
            return NewsServer.ok().put("action", "getSNSLiteChartData").put("chartTypeId", q.s("chartTypeId"))
                    .put("chartData", chart(q.s("chartTypeId"), posts(store, q, "all"), days(store, q)));
        });
        server.on("sendSNSLiteEmail", q -> {
            store.snsSubscriptions.add(new JSONObject().put("user", q.session.key()).put("time", System.currentTimeMillis()));
            return NewsServer.ok().put("action", "sendSNSLiteEmail");
        });
        server.on("post", q -> {
            String id = q.seg(0).replace(".png", "");
            for (JSONObject p : Store.list(sns.getJSONArray("posts"))) {
                if (!p.getString("id").equals(id)) continue;
                if (q.seg(0).endsWith(".png")) return Reply.png(Store.png("post" + id, 240, 160));
                return Reply.html("<html><body><h1>" + p.getString("author") + "</h1><p>" + p.getString("content") + "</p></body></html>");
            }
            return Reply.notFound();
        });
    }

    static List<JSONObject> campaigns(Store store, Req q) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONObject group = store.group(q.session.group);
        if (group == null || !group.optBoolean("snsLite")) return out;
        for (JSONObject c : Store.list(store.data.getJSONObject("snsLite").getJSONArray("campaigns"))) {
            if (c.getString("groupId").equals(q.session.group)) out.add(c);
        }
        return out;
    }

    static JSONObject campaign(Store store, Req q) throws Exception {
        for (JSONObject c : campaigns(store, q)) if (c.getString("id").equals(q.s("campaignId"))) return c;
        return null;
    }

    /** The days of the request's time range, oldest first: timeSign "5" gives startTime..endTime, others the last n days. */
    static List<String> days(Store store, Req q) throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        java.util.Calendar from = java.util.Calendar.getInstance(), to = java.util.Calendar.getInstance();
        if (q.s("timeSign").equals("5") && !q.s("startTime").isEmpty()) {
            from.setTime(day.parse(q.s("startTime")));
            to.setTime(day.parse(q.s("endTime")));
        } else {
            from.add(java.util.Calendar.DATE, 1 - store.data.getJSONObject("snsLite").getJSONObject("timeSigns").optInt(q.s("timeSign"), 7));
        }
        List<String> out = new ArrayList<>();
        for (; !from.after(to) || day.format(from.getTime()).equals(day.format(to.getTime())); from.add(java.util.Calendar.DATE, 1)) {
            out.add(day.format(from.getTime()));
            if (out.size() > 400) break;
        }
        return out;
    }

    /** The campaign's posts of the media ("all" = every media) in the time range, newest first. */
    static List<JSONObject> posts(Store store, Req q, String mediaId) throws Exception {
        List<String> days = days(store, q);
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject p : Store.list(store.data.getJSONObject("snsLite").getJSONArray("posts"))) {
            String media = MEDIA.get(Math.max(0, MEDIA_IDS.indexOf(mediaId)));
            if (!p.getString("campaignId").equals(q.s("campaignId")) || !media.equals("ALL") && !p.getString("media").equals(media)) continue;
            if (days.contains(time(p).substring(0, 10))) out.add(p);
        }
        out.sort((a, b) -> time(b).compareTo(time(a)));
        return out;
    }

    static String time(JSONObject p) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Store.at(p.getInt("day"), p.getString("time"), 0));
        } catch (Exception e) {
            return "";
        }
    }

    static JSONObject post(Store store, JSONObject p, Req q) throws Exception {
        JSONObject o = new JSONObject(p.toString());
        o.remove("day");
        o.remove("time");
        o.remove("campaignId");
        String id = p.getString("id");
        String text = p.getString("content").replaceAll("<[^>]+>", "");
        JSONArray words = new JSONArray();
        for (String w : Store.strings(store.data.getJSONArray("keywords"))) if (text.toLowerCase().contains(w.toLowerCase())) words.put(w);
        o.put("docId", id).put("title", text.length() > 40 ? text.substring(0, 40) : text).put("higKeywords", words.join(", ").replace("\"", "")).put("preciseTime", time(p)).put("pubDate", time(p).substring(0, 10)).put("url", q.base + "/post/" + id)
                .put("mediaKey", mediaId(p));
        if (p.getInt("imageCount") > 0) o.put("thumbImageUrl", q.base + "/post/" + id + ".png").put("orgImageUrl", q.base + "/post/" + id + ".png");
        return o;
    }

    static String mediaId(JSONObject p) throws Exception {
        return MEDIA_IDS.get(MEDIA.indexOf(p.getString("media")));
    }

    /** The chart the dashboard row asks for, keyed as the app reads it. */
    static JSONObject chart(String chartTypeId, List<JSONObject> posts, List<String> days) throws Exception {
        boolean bySentiment = chartTypeId.equals("402102") || chartTypeId.equals("301101"), negative = chartTypeId.equals("203003");
        Map<String, List<JSONObject>> groups = new LinkedHashMap<>();
        for (JSONObject p : posts) {
            String key = chartTypeId.startsWith("20") ? p.getString("author") : bySentiment ? p.getString("sentiment").toLowerCase() : mediaId(p);
            if (!negative || p.getString("sentiment").equals("NEGATIVE")) groups.computeIfAbsent(key, k -> new ArrayList<>()).add(p);
        }
        List<String> keys = new ArrayList<>(groups.keySet());
        if (chartTypeId.startsWith("20")) keys.sort((a, b) -> groups.get(b).size() - groups.get(a).size());
        else keys.sort((a, b) -> bySentiment ? SENTIMENTS.indexOf(a) - SENTIMENTS.indexOf(b) : MEDIA_IDS.indexOf(a) - MEDIA_IDS.indexOf(b));
        JSONObject out = new JSONObject();
        for (String k : keys.subList(0, Math.min(10, keys.size()))) {
            JSONArray items = new JSONArray();
            String sentiment = bySentiment ? k : negative ? "negative" : null;
            if (chartTypeId.startsWith("40")) {
                int before = -1;
                for (String d : days) {
                    int n = 0;
                    for (JSONObject p : groups.get(k)) if (time(p).startsWith(d)) n++;
                    String change = before <= 0 ? (n == 0 ? "0%" : "+100%") : (n >= before ? "+" : "") + Math.round((n - before) * 100.0 / before) + "%";
                    items.put(item(d, n, sentiment).put("tipChangePercentage", change));
                    before = n;
                }
            } else {
                JSONObject item = item(k, groups.get(k).size(), sentiment);
                if (chartTypeId.startsWith("30")) item.put("tipChangePercentage", Math.round(groups.get(k).size() * 100.0 / posts.size()) + "%");
                if (chartTypeId.equals("302102")) item.put("pubType", LABELS[MEDIA_IDS.indexOf(k)]);
                items.put(item);
            }
            out.put(k, items);
        }
        return out;
    }

    static JSONObject item(String label, int value, String sentiment) throws Exception {
        JSONObject o = new JSONObject().put("label", label).put("value", value);
        return sentiment == null ? o : o.put("sentiment", sentiment);
    }
}
