// The stand-in news server's cloud-image endpoints: the images users upload to an article, with captions.
package com.caldelia.wisenewsapp.stubserver;

import com.caldelia.wisenewsapp.stubserver.NewsServer.Reply;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

class CloudApi {

    /**
     * Upload and caption update reject captions over 240 characters with 50001.
     */
    static final int CAPTION_LIMIT = 240;

    static void register(NewsServer server) throws Exception {
        Store store = server.store();
        // Seeds each article's "cloud" entries from its source JSON. Each entry is copied through
        // toString, so the source stays unchanged, and gets a fresh id and a generated image.
        for (Store.Article a : store.articles) {
            for (JSONObject c : Store.list(a.src.optJSONArray("cloud"))) {
                String id = store.newId("C");
                store.cloudFiles.put(id, Store.png(id, 320, 240));
                a.cloud.add(new JSONObject(c.toString()).put("customImageId", id));
            }
        }
        // Only a multipart file part arrives as byte[]. A missing file, a text field named file or
        // an unknown article all give 50001. The uploader's session key is kept with the image.
        server.on("uploadCloudFile", q -> {
            Store.Article a = store.article(q.s("docId"));
            Object file = q.form.get("file");
            if (a == null || !(file instanceof byte[]) || q.s("caption").length() > CAPTION_LIMIT) return NewsServer.code("50001");
            String id = store.newId("C");
            store.cloudFiles.put(id, (byte[]) file);
            a.cloud.add(new JSONObject().put("customImageId", id).put("caption", q.s("caption")).put("user", q.session.key()));
            return NewsServer.ok().put("customImageId", id);
        });
        // Unknown ids are ignored. Each given id is removed from both the article's list and the
        // stored bytes.
        server.on("removeCloudImage", q -> {
            Store.Article a = store.article(q.s("docId"));
            if (a == null) return NewsServer.code("50001");
            for (String id : Store.strings(q.body.optJSONArray("customImageIds"))) {
                a.cloud.removeIf(c -> c.optString("customImageId").equals(id));
                store.cloudFiles.remove(id);
            }
            return NewsServer.ok();
        });
        server.on("updateCloudImageCaption", q -> {
            JSONObject image = find(store, q.s("docId"), q.s("customImageId"));
            if (image == null || q.s("caption").length() > CAPTION_LIMIT) return NewsServer.code("50001");
            image.put("caption", q.s("caption"));
            return NewsServer.ok();
        });
        // One handler serves all three image endpoints. Segment 0 is the docId and segment 1 is a
        // position or an id. The content type is chosen by the PNG signature letters at bytes 1 to
        // 3; anything else is sent as JPEG.
        NewsServer.Handler image = q -> {
            JSONObject c = find(store, q.seg(0), q.seg(1));
            byte[] bytes = c == null ? null : store.cloudFiles.get(c.getString("customImageId"));
            if (bytes == null) return Reply.notFound();
            boolean png = bytes.length > 3 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
            return new Reply(200, png ? "image/png" : "image/jpeg", bytes);
        };
        server.on("getCloudImageByDocId", image);
        server.on("getCloudThumbnailImageByDocId", image);
        server.on("downloadSingleCloudImage", image);
    }

    /** A cloud image of the article by its 1-based position or its customImageId. */
    static JSONObject find(Store store, String docId, String which) throws Exception {
        Store.Article a = store.article(docId);
        if (a == null) return null;
        int n = DocumentApi.parse(which, 0);
        // A number in range that does not start with "C" is a 1-based position: "2" with three
        // images gives the second. Otherwise the value is matched against customImageId.
        if (n >= 1 && n <= a.cloud.size() && !which.startsWith("C")) return a.cloud.get(n - 1);
        for (JSONObject c : a.cloud) if (c.getString("customImageId").equals(which)) return c;
        return null;
    }

    /** Parses a multipart/form-data body: text fields as strings, file parts as bytes. */
    static Map<String, Object> multipart(String contentType, byte[] body) {
        Map<String, Object> out = new HashMap<>();
        // ISO-8859-1 maps each byte to one char and back, so binary file bytes survive the string
        // split. For "boundary=abc" the delimiter is "--abc", with optional quotes stripped.
        byte[] boundary = ("--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1")).getBytes(StandardCharsets.ISO_8859_1);
        String all = new String(body, StandardCharsets.ISO_8859_1);
        String b = new String(boundary, StandardCharsets.ISO_8859_1);
        for (String part : all.split(java.util.regex.Pattern.quote(b))) {
            int head = part.indexOf("\r\n\r\n");
            // Parts with no blank line after their headers, such as the preamble and the closing
            // "--", are skipped.
            if (head < 0) continue;
            String headers = part.substring(0, head);
            String name = headers.replaceAll("(?s).*?[; ]name=\"([^\"]*)\".*", "$1");
            // Drops the CRLF that precedes the next delimiter. Text fields are decoded as UTF-8,
            // and a repeated name keeps its last part.
            String value = part.substring(head + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
            out.put(name, headers.contains("filename=") ? bytes : new String(bytes, StandardCharsets.UTF_8));
        }
        return out;
    }
}
