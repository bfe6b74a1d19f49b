// The stand-in news server's sign-in, session, push-token, icon, time and notice endpoints.
package com.caldelia.wisenewsapp.stubserver;

import com.caldelia.wisenewsapp.stubserver.NewsServer.Reply;
import com.caldelia.wisenewsapp.stubserver.NewsServer.Req;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Locale;

class AccountApi {

    /**
     * Login failures: 10001 unknown group, 20001 group's service ended, 10002 unknown user,
     * 10003 wrong password, 10009 account disabled.
     */
    static String check(Store store, String groupId, String userId, String password) throws Exception {
        // Checks run in a fixed order: group missing, then group expired, then user. A null
        // password skips the password check, which relogin relies on. If several users share a
        // userId, the first match decides. A disabled user who gives a wrong password gets 10003,
        // not 10009. Success returns null.
        JSONObject group = store.group(groupId);
        if (group == null) return "10001";
        if (group.optBoolean("expired")) return "20001";
        for (JSONObject u : Store.list(group.getJSONArray("users"))) {
            if (!u.getString("userId").equals(userId)) continue;
            if (password != null && !u.getString("password").equals(password)) return "10003";
            return u.optBoolean("disabled") ? "10009" : null;
        }
        return "10002";
    }

    /**
     * Each handler is registered by endpoint name. Each one reads its request through q and either
     * returns a JSON reply or a failure code.
     */
    static void register(NewsServer server) {
        Store store = server.store();
        // Records the group, user and device of the new session; relogin later compares all three
        // against its own request.
        server.on("login", q -> {
            String fail = check(store, q.s("groupId"), q.s("userId"), q.s("password"));
            if (fail != null) return NewsServer.code(fail);
            Store.Session s = new Store.Session();
            s.group = q.s("groupId");
            s.user = q.s("userId");
            s.device = q.s("deviceId");
            return account(store, q, s, store.issue(s));
        });
        // Relogin passes no password, then requires the token's session to match the request's
        // group, user and device exactly. Any mismatch or unknown token gives E10001. The same
        // session object is then passed to store.issue.
        server.on("relogin", q -> {
            String fail = check(store, q.s("groupId"), q.s("userId"), null);
            if (fail != null) return NewsServer.code(fail);
            Store.Session s = store.owner(q.s("mobileToken"));
            if (s == null || !s.group.equals(q.s("groupId")) || !s.user.equals(q.s("userId")) || !s.device.equals(q.s("deviceId"))) {
                return NewsServer.code("E10001");
            }
            return account(store, q, s, store.issue(s));
        });
        // Logout does not remove the session; it only sets its ended flag.
        server.on("logout", q -> {
            Store.Session s = store.owner(q.s("mobileToken"));
            if (s == null) return NewsServer.code("E10001");
            s.ended = true;
            return NewsServer.ok();
        });
        // Stores a copy of the request body with mobileToken dropped. It is keyed by session key
        // and device, so a later call from the same session and device replaces the earlier
        // record.
        server.on("setPushToken", q -> {
            JSONObject rec = new JSONObject(q.body.toString());
            rec.remove("mobileToken");
            store.pushSettings.put(q.session.key() + "/" + q.session.device, rec);
            return NewsServer.ok();
        });
        // The icon is served only when the first path segment equals the text after the last slash
        // of appIconsDownloadUrl. For a URL ending "/abc", segment "abc" gets an image generated
        // from "iconabc"; anything else is not found.
        server.on("getMobileIcon", q -> {
            String url = store.data.getJSONObject("account").getString("appIconsDownloadUrl");
            return q.seg(0).equals(url.substring(url.lastIndexOf('/') + 1)) ? Reply.png(Store.png("icon" + q.seg(0), 160, 48)) : Reply.notFound();
        });
        // SimpleDateFormat formats in the JVM's default time zone.
        server.on("getServerTime", q -> NewsServer.ok().put("serverTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(System.currentTimeMillis())));
        // A missing maintenance object means 50008; a missing message or url becomes an empty
        // string.
        server.on("getMaintenance", q -> {
            JSONObject m = store.data.optJSONObject("maintenance");
            return m == null ? NewsServer.code("50008") : NewsServer.ok().put("message", m.optString("message")).put("url", m.optString("url"));
        });
        // The announcement is looked up by the request's language key. A missing object, a missing
        // language or empty text all give 50008.
        server.on("getAnnouncement", q -> {
            JSONObject a = store.data.optJSONObject("announcement");
            String message = a == null ? "" : a.optString(q.s("language"), "");
            return message.isEmpty() ? NewsServer.code("50008") : NewsServer.ok().put("message", message);
        });
        server.on("help", q -> Reply.html("<html><body><h1>Help and support</h1><p>Questions about your news service: write to support@newsfeed.example.</p></body></html>"));
        server.on("download", q -> Reply.html("<html><body><h1>Download</h1><p>The newest version of the app, version " + store.androidVersion + ".</p></body></html>"));
    }

    /** The login and relogin reply: the session's token and the group's settings. */
    static JSONObject account(Store store, Req q, Store.Session s, String token) throws Exception {
        // Defaults are copied first and then the group's account, so group keys override defaults.
        // Strings starting with "/" are prefixed with q.base, so "/img/a" becomes base + "/img/a".
        // mobileToken and androidVersion are put last and override any same-named key.
        JSONObject out = NewsServer.ok();
        JSONObject defaults = store.data.getJSONObject("account");
        JSONObject group = store.group(s.group).optJSONObject("account");
        for (JSONObject from : new JSONObject[]{defaults, group}) {
            if (from == null) continue;
            for (String key : Store.keys(from)) {
                Object v = from.get(key);
                out.put(key, v instanceof String && ((String) v).startsWith("/") ? q.base + v : v);
            }
        }
        return out.put("mobileToken", token).put("androidVersion", store.androidVersion);
    }
}
