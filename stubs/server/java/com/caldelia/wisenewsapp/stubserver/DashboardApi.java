// The stand-in news server's folder dashboard: charts counted from the folder's articles that match the request's filter.
package com.caldelia.wisenewsapp.stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class DashboardApi {

    static void register(NewsServer server) {
        Store store = server.store();
        server.on("getDashboardCharts", q -> {
            Store.Filter f = Store.Filter.of(q.body, "dateRangePeriod");
            List<Store.Article> found = store.find(f, q.session);
            JSONArray charts = new JSONArray();
            if (found.isEmpty()) return NewsServer.ok().put("dashboardChartData", charts);
            // every row's criteria carries all four lists: the request's sources by name too
            JSONArray pubNames = new JSONArray();
            for (String id : f.pubIds) pubNames.put(pubName(store, id, q.s("language")));
            JSONObject base = new JSONObject().put("language", q.s("language")).put("keyword", f.keyword).put("folderId", f.folderId)
                    .put("author", f.author).put("dateRangePeriod", f.period).put("fromDate", f.fromDate).put("toDate", f.toDate)
                    .put("regionTypes", new JSONArray(f.regions)).put("pubTypes", new JSONArray(f.pubTypes)).put("pubIds", new JSONArray(f.pubIds))
                    .put("pubNames", pubNames);
            long[] range = store.range(f);
            if (range == null) range = new long[]{Store.dayStart(-29), Store.dayStart(1)};
            SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US), label = new SimpleDateFormat("MM-dd", Locale.US);
            List<String> days = new ArrayList<>();
            java.util.Calendar cal = java.util.Calendar.getInstance();
            for (cal.setTimeInMillis(range[0]); cal.getTimeInMillis() < range[1]; cal.add(java.util.Calendar.DATE, 1)) days.add(day.format(cal.getTime()));
            String dateRange = Store.time(range[0]).substring(0, 10) + " - " + Store.time(range[1] - 1).substring(0, 10);
            int total = found.size();

            JSONArray trend = new JSONArray();
            for (String d : days) {
                int n = 0;
                for (Store.Article a : found) if (day.format(a.time).equals(d)) n++;
                trend.put(item(label.format(day.parse(d)), n, "Articles", dayCriteria(base, d)));
            }
            charts.put(chart("Article trend", "TREND", "Line", dateRange, total, new JSONObject().put("data", trend)));
            charts.put(ranking("Top sources", "TOP_SOURCES", "Pie", dateRange, base, found, a -> a.pub.getString("pubId"),
                    id -> Store.pubName(store.pubs.get(id), q.s("language")), (c, id) -> c.put("pubIds", new JSONArray().put(id))
                            .put("pubNames", new JSONArray().put(pubName(store, id, q.s("language"))))));
            charts.put(ranking("Top authors", "TOP_AUTHOR", "Bar", dateRange, base, found, a -> a.s("author"), name -> name,
                    (c, name) -> c.put("author", name)));
            JSONObject regionNames = new JSONObject();
            names(store.data.getJSONObject("filters").getJSONArray("region"), q.s("language"), regionNames);
            charts.put(ranking("Top regions", "TOP_REGION", "Pie", dateRange, base, found, a -> a.pub.getString("region"),
                    regionNames::getString, (c, r) -> c.put("regionTypes", new JSONArray().put(r))));

            JSONObject media = series(store, found, base, days, label, day);
            charts.put(chart("Media trend", "MEDIA_TREND", "MSLine", dateRange, total, media));
            charts.put(chart("Print and web articles", "PRINT_WEB_ARTICLE", "StackedColumn", dateRange, total, media));
            return NewsServer.ok().put("dashboardChartData", charts);
        });
    }

    interface Criteria {
        JSONObject apply(JSONObject criteria, String key) throws Exception;
    }

    interface Key {
        String of(Store.Article a) throws Exception;
    }

    interface Label {
        String of(String key) throws Exception;
    }

    /** A source as the filter's pubNames list names it. */
    static JSONObject pubName(Store store, String id, String language) throws Exception {
        return new JSONObject().put("id", id).put("name", Store.pubName(store.pubs.get(id), language)).put("value", store.pubs.get(id).getString("pubCode"));
    }

    static JSONObject chart(String name, String id, String type, String dateRange, int total, JSONObject data) throws Exception {
        return new JSONObject().put("chartName", name).put("chartId", id).put("chartType", type).put("dateRange", dateRange)
                .put("articleNum", String.valueOf(total)).put("chartData", data);
    }

    static JSONObject item(String label, int value, String what, JSONObject criteria) throws Exception {
        return new JSONObject().put("label", label).put("value", String.valueOf(value)).put("toolText", what + ": " + value).put("filterCriteria", criteria);
    }

    static JSONObject dayCriteria(JSONObject base, String day) throws Exception {
        return new JSONObject(base.toString()).put("dateRangePeriod", "custom").put("fromDate", day).put("toDate", day);
    }

    /** Counts per key, largest first (ten at most; empty keys left out), each with the filter for its key. */
    static JSONObject ranking(String name, String id, String type, String dateRange, JSONObject base, List<Store.Article> found,
                              Key key, Label label, Criteria criteria) throws Exception {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (Store.Article a : found) if (!key.of(a).isEmpty()) counts.merge(key.of(a), 1, Integer::sum);
        List<Map.Entry<String, Integer>> sorted = new ArrayList<>(counts.entrySet());
        sorted.sort((x, y) -> y.getValue() - x.getValue());
        JSONArray data = new JSONArray();
        for (Map.Entry<String, Integer> e : sorted.subList(0, Math.min(10, sorted.size()))) {
            data.put(item(label.of(e.getKey()), e.getValue(), label.of(e.getKey()), criteria.apply(new JSONObject(base.toString()), e.getKey())));
        }
        return chart(name, id, type, dateRange, found.size(), new JSONObject().put("data", data));
    }

    /** Print and web articles per day: one series per media, the print ones by the print publication types. */
    static JSONObject series(Store store, List<Store.Article> found, JSONObject base, List<String> days, SimpleDateFormat label,
                             SimpleDateFormat day) throws Exception {
        JSONArray categories = new JSONArray(), dataset = new JSONArray();
        for (String d : days) categories.put(new JSONObject().put("label", label.format(day.parse(d))));
        for (String media : Arrays.asList("print", "web")) {
            JSONArray pubTypes = new JSONArray();
            for (JSONObject p : store.pubs.values()) {
                boolean wanted = base.getJSONArray("pubTypes").length() == 0 || Store.strings(base.getJSONArray("pubTypes")).contains("all")
                        || Store.strings(base.getJSONArray("pubTypes")).contains(p.getString("pubType"));
                if (p.getString("media").equals(media) && wanted && !Store.strings(pubTypes).contains(p.getString("pubType"))) pubTypes.put(p.getString("pubType"));
            }
            JSONArray data = new JSONArray();
            for (String d : days) {
                int n = 0;
                for (Store.Article a : found) if (a.media().equals(media) && day.format(a.time).equals(d)) n++;
                JSONObject c = dayCriteria(base, d).put("pubTypes", pubTypes.length() == 0 ? new JSONArray().put("none") : pubTypes);
                data.put(new JSONObject().put("value", String.valueOf(n)).put("toolText", media + ": " + n).put("filterCriteria", c));
            }
            dataset.put(new JSONObject().put("seriesname", media.equals("print") ? "Print" : "Web").put("data", data));
        }
        return new JSONObject().put("categories", new JSONArray().put(new JSONObject().put("category", categories))).put("dataset", dataset);
    }

    static void names(JSONArray regions, String language, JSONObject out) throws Exception {
        for (JSONObject r : Store.list(regions)) {
            out.put(r.getString("value"), Store.name(r, language));
            if (r.has("childParameterObject")) names(r.getJSONArray("childParameterObject"), language, out);
        }
    }
}
