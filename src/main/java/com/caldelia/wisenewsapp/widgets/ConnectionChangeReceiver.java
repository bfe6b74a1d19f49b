/*
 * Reacts to network-change broadcasts. When an active, available network is reported, it replaces
 * the favourites and deleted-articles folder lists on the shared Caldelia application object and
 * starts one background POST per folder to fetch that folder's feature lists. When there is no
 * usable network and the app's MainActivity is on top, it relaunches MainActivity with an
 * "is_connected" extra set to false. Each GetFeaturesTask takes a three-element array in the order
 * URL, folder id, mobile token. Its onPostExecute appends the results to whichever folder list the
 * application object holds when the response arrives.
 */
package com.caldelia.wisenewsapp.widgets;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.caldelia.wisenewsapp.Caldelia;
import com.caldelia.wisenewsapp.classes.DocumentList;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
Connection (Network)
功能
當網路狀態改變時，
1.如果網路連線成功時，則重新取得我的最愛與已刪除文章資料夾的Features
2.如果網路連線失敗且目前畫面為MainActivity時，則重新開啟MainActivity。
*/

/*
宣告的Receiver class 要繼承 BroadcastReceiver，並且要覆寫onReceive(…)method，
在AndroidManifest.xml需要註冊該Receiver，否則收不到廣播。
*/

public class ConnectionChangeReceiver extends BroadcastReceiver {
    /**
     * Set again on every onReceive; the inner GetFeaturesTask reads it in onPostExecute to reach
     * the folder lists.
     */
    private Caldelia caldelia;
    /**
     * Reassigned to a new array for each task, because AsyncTask hands the array to another
     * thread; refilling the first array would change the first task's arguments.
     */
    private String[] params;

    // 網路狀態改變
    @Override
    public void onReceive(Context context, Intent intent) {
        // The application context is cast to Caldelia, so the manifest must declare Caldelia as the
        // application class or this cast fails.
        caldelia = (Caldelia)context.getApplicationContext();
        // Only connectivity-change broadcasts are handled; any other action falls through and does
        // nothing.
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
            // A null active network and a network that is not available both count as disconnected
            // and go to the relaunch branch.
            if (activeNetInfo != null && activeNetInfo.isAvailable()) {
                // 網路連線成功
                caldelia.setFavouriteDocumentList(new DocumentList("myfavourite-folder"));
                // The folder list was just replaced with a new DocumentList, so this task's
                // results are added to it rather than to lists filled on an earlier connection
                // event.
                params = new String[3];
                params[0] = caldelia.getGetFeaturesURL();
                params[1] = caldelia.getFavouriteDocumentList().getFolderId();
                params[2] = caldelia.getMobileToken();
                // Runs asynchronously, so the two folder requests may finish in either order; each
                // one writes only to its own folder's list.
                new GetFeaturesTask().execute(params);

                // Same sequence as for favourites: the list is replaced before its task starts, so
                // the task's results land in the fresh list.
                caldelia.setDeletedArticlesDocumentList(new DocumentList("deletedarticles-folder"));
                params = new String[3];
                params[0] = caldelia.getGetFeaturesURL();
                params[1] = caldelia.getDeletedArticlesDocumentList().getFolderId();
                params[2] = caldelia.getMobileToken();
                new GetFeaturesTask().execute(params);
            }
            else {
                // 網路連線失敗，如果目前畫面為MainActivity，則重新開啟MainActivity
                String packageName = context.getPackageName();
                String topActivity = getTopActivityName(context);
                if (packageName != null && topActivity != null) {
                    // A prefix match: with package "com.x", a top activity named
                    // "com.x.MainActivity" passes, while other activities in the app do not
                    // trigger a relaunch.
                    if (topActivity.startsWith(packageName + ".MainActivity")) {
                        // App被開啟
                        Intent resetApp = new Intent(Long.toString(System.currentTimeMillis()));
                        resetApp.addCategory(Intent.CATEGORY_LAUNCHER);
                        resetApp.setComponent(new ComponentName(context.getPackageName(), context.getPackageName() + ".MainActivity"));
                        // NEW_TASK is required when starting an activity from a receiver's
                        // non-activity context. SINGLE_TOP delivers the intent to an existing top
                        // MainActivity instead of stacking a new one.
                        resetApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        resetApp.putExtra("is_connected", false);
                        context.startActivity(resetApp);
                    }
                }
            }
        }
    }

    // 取得目前的activity name
    public String getTopActivityName(Context context) {
        // Asks for at most one running task, the foreground one. Returns the class name of its top
        // activity, or null if the list is null.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfo = activityManager.getRunningTasks(1);
        if (runningTaskInfo != null) {
            ComponentName topActivity = runningTaskInfo.get(0).topActivity;
            return topActivity.getClassName();
        }
        return null;
    }

    // 取得資料夾的Features
    class GetFeaturesTask extends AsyncTask<String, Integer, String> {
        /**
         * Set in doInBackground and read in onPostExecute; AsyncTask runs these in that order, so
         * the routing check sees the value sent in the request.
         */
        private String folderType;

        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Expects params[0] to be the endpoint URL, params[1] the folder id (sent as
         * "folderType"), and params[2] the mobile token.
         */
        protected String doInBackground(String... params) {
            String getFeaturesURL = params[0];
            folderType = params[1];
            String mobileToken = params[2];
            JSONObject getFeaturesObject = new JSONObject();
            try {
                getFeaturesObject.put("folderType", folderType);
                getFeaturesObject.put("mobileToken", mobileToken);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Stays empty if the request throws or the status is not 200, so the task then returns
            // "".
            StringBuilder stringBuilder = new StringBuilder();
            HttpClient client = new DefaultHttpClient();
            try {
                HttpPost getFeaturesPost = new HttpPost(getFeaturesURL);
                getFeaturesPost.setHeader("Content-type", "application/json");
                StringEntity stringEntity = new StringEntity(getFeaturesObject.toString(), "UTF-8");
                getFeaturesPost.setEntity(stringEntity);
                HttpResponse getFeaturesResponse = client.execute(getFeaturesPost);
                StatusLine statusLine = getFeaturesResponse.getStatusLine();
                int statusCode = statusLine.getStatusCode();
                // Only a 200 response body is read. readLine drops line breaks, so a multi-line
                // body is joined into one string.
                if (statusCode == 200) {
                    HttpEntity httpEntity = getFeaturesResponse.getEntity();
                    InputStream inputStream = httpEntity.getContent();
                    BufferedReader reader = new BufferedReader( new InputStreamReader(inputStream));
                    String inputStr;
                    while ((inputStr = reader.readLine()) != null) {
                        stringBuilder.append(inputStr);
                    }
                    reader.close();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                // Runs on success and on failure, releasing the client's connections either way.
                client.getConnectionManager().shutdown();
            }
            return stringBuilder.toString();
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // An empty result (a failed request) makes this constructor throw JSONException,
                // which is caught below, so nothing is stored.
                JSONObject getFeaturesRespObject = new JSONObject(result);
                String returnCode = getFeaturesRespObject.getString("returnCode");
                // Features are stored only when returnCode is exactly "50000"; any other code is
                // just printed.
                if (returnCode.equals("50000")) {
                    JSONArray featureLists = new JSONArray();
                    JSONArray editFeatureLists = new JSONArray();
                    JSONArray listingFeatureLists = new JSONArray();
                    // Each of the three arrays falls back to an empty array when it is absent or
                    // JSON null, so the copy loops below then add nothing.
                    if (!getFeaturesRespObject.isNull("featureLists"))
                        featureLists = getFeaturesRespObject.getJSONArray("featureLists");
                    if (!getFeaturesRespObject.isNull("editFeatureLists"))
                        editFeatureLists = getFeaturesRespObject.getJSONArray("editFeatureLists");
                    if (!getFeaturesRespObject.isNull("listingFeatureLists"))
                        listingFeatureLists = getFeaturesRespObject.getJSONArray("listingFeatureLists");
                    // Results are stored only when the folder id sent in the request equals one of
                    // these two strings; any other id is dropped silently.
                    if (folderType.equals("myfavourite-folder")) {
                        for (int i = 0; i < featureLists.length(); i++) {
                            // Appends entries one by one; duplicates are not filtered, so entries
                            // already in the list stay.
                            caldelia.getFavouriteDocumentList().getFeatureLists().add(featureLists.getString(i));
                        }
                        for (int i = 0; i < editFeatureLists.length(); i++) {
                            caldelia.getFavouriteDocumentList().getEditFeatureLists().add(editFeatureLists.getString(i));
                        }
                        for (int i = 0; i < listingFeatureLists.length(); i++) {
                            caldelia.getFavouriteDocumentList().getListingFeatureLists().add(listingFeatureLists.getString(i));
                        }
                    }
                    else if (folderType.equals("deletedarticles-folder")) {
                        for (int i = 0; i < featureLists.length(); i++) {
                            caldelia.getDeletedArticlesDocumentList().getFeatureLists().add(featureLists.getString(i));
                        }
                        for (int i = 0; i < editFeatureLists.length(); i++) {
                            caldelia.getDeletedArticlesDocumentList().getEditFeatureLists().add(editFeatureLists.getString(i));
                        }
                        for (int i = 0; i < listingFeatureLists.length(); i++) {
                            caldelia.getDeletedArticlesDocumentList().getListingFeatureLists().add(listingFeatureLists.getString(i));
                        }
                    }
                }
                else {
                    System.out.println(returnCode);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
