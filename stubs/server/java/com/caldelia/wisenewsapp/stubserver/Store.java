// The stand-in news server's data: seeded from data/news.json, plus what requests change during the run.
package com.caldelia.wisenewsapp.stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

public class Store {

    public static class Session {
        public String group, user, device;
        public boolean ended;
        final Map<String, Long> tokens = new HashMap<>();

        public String key() {
            return group + "/" + user;
        }
    }

    public static class Article {
        public JSONObject src, pub;
        public String docId, intDocId, tone, mustRead, translatedHeadline, translatedContent, remarks;
        public long time;
        public final Set<String> folders = new LinkedHashSet<>();
        public final List<JSONObject> cloud = new ArrayList<>();
        public int clicks;

        public String s(String key) {
            return src.optString(key, "");
        }

        public String media() {
            return pub.optString("media");
        }
    }

    /** One filter as the app sends it (getAllDocuments, filterDocuments, dashboard, saved highlights); keywords are phrases. */
    public static class Filter {
        public String folderId = "", mediaType = "", period = "", fromDate = "", toDate = "", keyword = "", search = "", author = "";
        public Set<String> regions = new LinkedHashSet<>(), pubTypes = new LinkedHashSet<>(), pubIds = new LinkedHashSet<>();

        public static Filter of(JSONObject o, String periodKey) {
            Filter f = new Filter();
            f.folderId = o.optString("folderId", "");
            f.mediaType = o.optString("mediaType", "");
            f.period = o.optString(periodKey, "");
            f.fromDate = o.optString("fromDate", "");
            f.toDate = o.optString("toDate", "");
            f.keyword = o.optString(o.has("filterKeyword") ? "filterKeyword" : "keyword", "");
            f.author = o.optString("author", "");
            f.regions = set(o.optJSONArray("regionTypes"));
            f.pubTypes = set(o.optJSONArray("pubTypes"));
            f.pubIds = set(o.optJSONArray("pubIds"));
            return f;
        }
    }

    public final JSONObject data;
    public String androidVersion;
    final long tokenMillis;
    final Map<String, Session> tokens = new HashMap<>();
    public final List<Article> articles = new ArrayList<>();
    final Map<String, JSONObject> folders = new LinkedHashMap<>();
    final Map<String, String> parentOf = new HashMap<>();
    final Map<String, String> sectionOf = new HashMap<>();
    final Map<String, JSONObject> pubs = new LinkedHashMap<>();
    final Map<String, String> regionParent = new HashMap<>();
    /** Per user ("group/user"): favourite intDocIds, deleted docId to the folders it left, saved highlights. */
    public final Map<String, Set<String>> favourites = new HashMap<>();
    public final Map<String, Map<String, Set<String>>> deleted = new HashMap<>();
    public final Map<String, List<JSONObject>> highlights = new HashMap<>();
    /** Per device: the folders it gets pushes for, and its setPushToken settings. */
    public final Map<String, Set<String>> pushFolders = new HashMap<>();
    public final Map<String, JSONObject> pushSettings = new HashMap<>();
    /** Per folder: the custom order saved for it. */
    public final Map<String, List<String>> customSort = new HashMap<>();
    /** Uploaded cloud images by customImageId. */
    public final Map<String, byte[]> cloudFiles = new HashMap<>();
    /** "folder|docId" to the time a copy, move or restore put it there. */
    final Map<String, Long> addedAt = new HashMap<>();
    /** Records of what users asked the server to send or log. */
    public final List<JSONObject> clickLog = new ArrayList<>(), mClipShares = new ArrayList<>(),
            folderPushes = new ArrayList<>(), snsSubscriptions = new ArrayList<>();
    int nextId = 100;

    public Store(File dataDir) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(new File(dataDir, "news.json").toPath()), StandardCharsets.UTF_8));
        androidVersion = data.getString("androidVersion");
        tokenMillis = data.getLong("tokenMinutes") * 60000L;
        JSONObject cats = data.getJSONObject("folders");
        for (String section : keys(cats)) indexFolders(cats.getJSONArray(section), null, section);
        for (JSONObject p : list(data.getJSONArray("publications"))) pubs.put(p.getString("pubId"), p);
        JSONArray regions = data.getJSONObject("filters").getJSONArray("region");
        for (int i = 1; i < regions.length(); i++) indexRegions(regions.getJSONObject(i), null);
        for (JSONObject a : list(data.getJSONArray("articles"))) {
            Article art = new Article();
            art.src = a;
            art.pub = pubs.get(a.getString("pubId"));
            art.intDocId = a.getString("intDocId");
            art.docId = "D" + art.intDocId;
            art.tone = a.getString("tone");
            art.mustRead = a.getString("mustRead");
            art.translatedHeadline = a.optString("translatedHeadline", "");
            art.translatedContent = a.optString("translatedContent", "");
            art.remarks = a.optString("remarks", "");
            art.time = at(a.getInt("day"), a.getString("time"), articles.size());
            for (String f : strings(a.getJSONArray("folders"))) art.folders.add(f);
            articles.add(art);
        }
        JSONObject hl = data.getJSONObject("highlights");
        for (String user : keys(hl)) highlights.put(user, new ArrayList<>(list(hl.getJSONArray(user))));
        JSONObject fav = data.getJSONObject("favourites");
        for (String user : keys(fav)) favourites.put(user, new LinkedHashSet<>(strings(fav.getJSONArray(user))));
    }

    private void indexFolders(JSONArray items, String parent, String section) throws Exception {
        for (JSONObject f : list(items)) {
            String cat = f.getString("catPath");
            folders.put(cat, f);
            sectionOf.put(cat, section);
            if (parent != null) parentOf.put(cat, parent);
            if (f.has("categoryItem")) indexFolders(f.getJSONArray("categoryItem"), cat, section);
        }
    }

    private void indexRegions(JSONObject r, String parent) throws Exception {
        if (parent != null) regionParent.put(r.getString("value"), parent);
        for (JSONObject c : list(r.getJSONArray("childParameterObject"))) indexRegions(c, r.getString("value"));
    }

    /** Today minus day days at HH:mm; a time later than now today becomes a few minutes ago. */
    static long at(int day, String hhmm, int n) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -day);
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hhmm.substring(0, 2)));
        c.set(Calendar.MINUTE, Integer.parseInt(hhmm.substring(3)));
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long now = System.currentTimeMillis();
        return c.getTimeInMillis() > now ? now - (n + 1) * 60000L : c.getTimeInMillis();
    }

    // ---- sessions

    public Session session(String token) {
        Session s = tokens.get(token);
        if (s == null || s.ended) return null;
        long now = System.currentTimeMillis();
        Long last = s.tokens.get(token);
        if (last == null || now - last > tokenMillis) return null;
        s.tokens.put(token, now);
        return s;
    }

    /** Issues a new token for the session. */
    public String issue(Session s) {
        String token = UUID.randomUUID().toString().replace("-", "");
        s.tokens.put(token, System.currentTimeMillis());
        tokens.put(token, s);
        return token;
    }

    /** Lets every token time out as if tokenMinutes had passed (relogin still accepts them). */
    public void expireTokens() {
        for (Session s : tokens.values()) s.tokens.replaceAll((t, v) -> 0L);
    }

    /** The session the token was issued to, even when timed out; null once logged out. */
    Session owner(String token) {
        Session s = tokens.get(token);
        return s == null || s.ended ? null : s;
    }

    public JSONObject group(String groupId) throws Exception {
        for (JSONObject g : list(data.getJSONArray("groups"))) if (g.getString("groupId").equals(groupId)) return g;
        return null;
    }

    // ---- folders

    public JSONObject folder(String catPath) {
        return folders.get(catPath);
    }

    public String folderType(String catPath) {
        JSONObject f = folders.get(catPath);
        if (f == null) return "";
        if (f.has("type")) return f.optString("type");
        return sectionOf.get(catPath).equals("category_DIYFD") ? "diy-folder" : "folder";
    }

    /** True when the folder is catPath or one of its sub-folders. */
    public boolean under(String folder, String catPath) {
        for (String x = folder; x != null; x = parentOf.get(x)) if (x.equals(catPath)) return true;
        return false;
    }

    public boolean inFolder(Article a, String catPath) {
        for (String f : a.folders) if (under(f, catPath)) return true;
        return false;
    }

    public List<Article> folderArticles(String catPath) {
        List<Article> out = new ArrayList<>();
        for (Article a : articles) if (inFolder(a, catPath)) out.add(a);
        return out;
    }

    public Article article(String docId) {
        String id = docId.replaceAll("\\(.*\\)", "");
        for (Article a : articles) if (a.docId.equals(id) || a.intDocId.equals(id)) return a;
        return null;
    }

    public void addToFolder(Article a, String catPath) {
        if (a.folders.add(catPath)) addedAt.put(catPath + "|" + a.docId, System.currentTimeMillis());
    }

    /** When the article arrived in the folder: its time, or later when a copy, move or restore put it there. */
    public long arrival(Article a, String catPath) {
        long t = a.time;
        for (String f : a.folders) if (under(f, catPath)) t = Math.max(t, addedAt.getOrDefault(f + "|" + a.docId, 0L));
        return t;
    }

    // ---- filtering and sorting

    /** Articles matching the filter (folder "" or "all" = every folder). */
    public List<Article> find(Filter f, Session s) throws Exception {
        List<Article> out = new ArrayList<>();
        long[] range = range(f);
        for (Article a : articles) {
            if (isFavourites(f.folderId)) {
                if (!favourites(s).contains(a.intDocId)) continue;
            } else if (f.folderId.isEmpty() || f.folderId.equals("all")) {
                if (a.folders.isEmpty()) continue;
            } else if (!inFolder(a, f.folderId)) continue;
            if (!f.mediaType.isEmpty() && !mediaMatches(a, f.mediaType)) continue;
            if (range != null && (a.time < range[0] || a.time >= range[1])) continue;
            if (!f.regions.isEmpty() && !f.regions.contains("all") && !regionMatches(a.pub.getString("region"), f.regions)) continue;
            if (!f.pubTypes.isEmpty() && !f.pubTypes.contains("all") && !f.pubTypes.contains(a.pub.getString("pubType"))) continue;
            if (!f.pubIds.isEmpty() && !f.pubIds.contains(a.pub.getString("pubId"))) continue;
            if (!f.author.isEmpty() && !a.s("author").toLowerCase().contains(f.author.toLowerCase())) continue;
            if (!f.keyword.isEmpty() && !matchesKeyword(a, f.keyword) || !f.search.isEmpty() && !matchesKeyword(a, f.search)) continue;
            out.add(a);
        }
        return out;
    }

    boolean mediaMatches(Article a, String mediaType) throws Exception {
        for (JSONObject m : list(data.getJSONObject("filters").getJSONArray("mediaType"))) {
            if (m.getString("id").equals(mediaType) || m.getString("value").equals(mediaType)) {
                return m.getString("value").equals("all") || m.getString("value").equals(a.media());
            }
        }
        return false;
    }

    boolean regionMatches(String region, Set<String> wanted) {
        for (String r = region; r != null; r = regionParent.get(r)) if (wanted.contains(r)) return true;
        return false;
    }

    public static boolean matchesKeyword(Article a, String keyword) {
        String text = a.s("headline") + " " + a.s("content");
        return java.util.regex.Pattern.compile("(?i)(?<!\\w)" + java.util.regex.Pattern.quote(keyword.trim())).matcher(text).find();
    }

    /** [from, to) in millis for the filter's period, or null for no date limit. */
    long[] range(Filter f) throws Exception {
        if (f.period.toLowerCase().contains("custom")) {
            SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
            if (f.fromDate.isEmpty() || f.toDate.isEmpty()) return null;
            return new long[]{day.parse(f.fromDate).getTime(), day.parse(f.toDate).getTime() + 86400000L};
        }
        for (JSONObject p : list(data.getJSONObject("filters").getJSONArray("dateRangePeriod"))) {
            if (p.getString("value").equals(f.period) && p.has("fromDay")) {
                return new long[]{dayStart(-p.getInt("fromDay")), dayStart(1 - p.getInt("toDay"))};
            }
        }
        return null;
    }

    static long dayStart(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, offset);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Sorts by "DIR:field" (publishDate, source, headline); newest first for any other order. */
    public static void sort(List<Article> list, String sortOrder) {
        String[] p = sortOrder.split(":");
        String field = p.length > 1 ? p[1] : "";
        Comparator<Article> newest = Comparator.comparingLong((Article a) -> a.time).reversed();
        Comparator<Article> c = field.equals("source") ? Comparator.comparing((Article a) -> a.pub.optString("enPubName"))
                : field.equals("headline") ? Comparator.comparing((Article a) -> a.s("headline"))
                : field.equals("publishDate") ? Comparator.comparingLong((Article a) -> a.time) : newest.reversed();
        list.sort((p[0].equals("ASC") ? c : c.reversed()).thenComparing(newest));
    }

    // ---- users

    public Set<String> favourites(Session s) {
        return favourites.computeIfAbsent(s.key(), k -> new LinkedHashSet<>());
    }

    public Map<String, Set<String>> deleted(Session s) {
        return deleted.computeIfAbsent(s.key(), k -> new LinkedHashMap<>());
    }

    public static boolean isFavourites(String folderId) {
        return folderId.equals("my_favourites") || folderId.equals("myfavourite-folder");
    }

    public List<JSONObject> highlights(Session s) {
        return highlights.computeIfAbsent(s.key(), k -> new ArrayList<>());
    }

    public String newId(String prefix) {
        return prefix + (nextId++);
    }

    // ---- output

    /** The display-name key for a language: enName, big5Name or gbName. */
    public static String nameKey(String language) {
        return language.equals("zh-zh") ? "big5Name" : language.equals("zh_CN-zh_CN") ? "gbName" : "enName";
    }

    public static String name(JSONObject o, String language) {
        String v = o.optString(nameKey(language), "");
        return v.isEmpty() ? o.optString("name", o.optString("enName", "")) : v;
    }

    public static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(millis);
    }

    public String folderNames(Article a, String language) {
        return a.folders.isEmpty() ? "" : name(folders.get(a.folders.iterator().next()), language);
    }

    /** The article as the listing and document endpoints give it. */
    public JSONObject doc(Article a, String language, Filter f, String base, boolean excerpt) throws Exception {
        boolean web = a.media().equals("web");
        List<String> words = new ArrayList<>();
        for (String w : strings(data.getJSONArray("keywords"))) if (matchesKeyword(a, w)) words.add(w);
        for (String w : new String[]{f.keyword, f.search}) if (!w.trim().isEmpty() && matchesKeyword(a, w)) words.add(w.trim());
        String plain = a.s("content").replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim();
        String ex = plain.length() > 160 ? plain.substring(0, 160) + "..." : plain;
        JSONObject d = new JSONObject()
                .put("docId", a.docId).put("intDocId", a.intDocId)
                .put("headline", a.s("headline")).put("source", pubName(a.pub, language)).put("author", a.s("author"))
                .put("excerpt", excerpt ? mark(ex, words) : "").put("category", folderNames(a, language)).put("typeId", a.pub.getString("pubType"))
                .put("tone", a.tone).put("mustRead", a.mustRead).put("section", a.s("section")).put("trackingDate", "")
                .put("scope", a.media()).put("imageCount", a.src.getInt("images")).put("metaData", "").put("columnName", a.s("columnName"))
                .put("translatedHeadline", a.translatedHeadline).put("translatedContent", a.translatedContent).put("remarks", a.remarks)
                .put("insertDateTime", time(a.time)).put("circulation", 50000 + Integer.parseInt(a.intDocId) % 7 * 12000)
                .put("adValue", "").put("imageSize", "").put("pageNo", a.s("pageNo")).put("isWebDisplay", web ? 1 : 0)
                .put("shareContent", a.s("headline")).put("markAsRead", 0).put("allowImageDownload", 1)
                .put("displayType", web ? "webView" : "fullText")
                .put("url", web ? base + "/web/" + a.docId : "").put("shareUrl", base + "/web/" + a.docId)
                .put("webHeadline", web ? a.s("headline") : "").put("webDate", web ? time(a.time) : "")
                .put("cloudImageCount", a.cloud.size()).put("cloudImageSize", "").put("cloudSource", "").put("cloudDisclaimer", "")
                .put("matchedKeywords", new JSONArray(words)).put("similarCount", 0);
        d.put("content", mark(a.s("content").replace("</p>", ""), words));
        return d;
    }

    static String pubName(JSONObject pub, String language) {
        return language.startsWith("en") ? pub.optString("enPubName") : pub.optString("cnPubName");
    }

    /** Wraps each keyword (case-insensitive, at a word start, outside tags) in the app's highlight tag. */
    static String mark(String text, List<String> words) {
        for (String w : new LinkedHashSet<>(words)) {
            if (w.isEmpty()) continue;
            text = text.replaceAll("(?i)(?<!\\w)(?<!\">)(" + java.util.regex.Pattern.quote(w) + ")(?![^<]*>)", "<font class=\"highlight\">$1</font>");
        }
        return text;
    }

    // ---- images

    private static final int[] COLOURS = {0x1E88E5, 0x43A047, 0xFB8C00, 0x8E24AA, 0xE53935, 0x00897B, 0x6D4C41, 0x3949AB};

    /** A small solid PNG, its colour picked from the key. */
    public static byte[] png(String key, int w, int h) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int rgb = COLOURS[Math.abs(key.hashCode()) % COLOURS.length];
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---- JSON helpers

    public static List<JSONObject> list(JSONArray a) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    public static List<String> strings(JSONArray a) throws Exception {
        List<String> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.getString(i));
        return out;
    }

    static Set<String> set(JSONArray a) {
        Set<String> out = new LinkedHashSet<>();
        for (int i = 0; a != null && i < a.length(); i++) if (!a.optString(i).isEmpty()) out.add(a.optString(i));
        return out;
    }

    public static List<String> keys(JSONObject o) {
        List<String> out = new ArrayList<>();
        for (java.util.Iterator<String> it = o.keys(); it.hasNext(); ) out.add(it.next());
        return out;
    }
}
