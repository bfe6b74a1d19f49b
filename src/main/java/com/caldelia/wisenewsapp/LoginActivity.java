/*
 * Runs the sign-in screen: it picks a display language, fills the form from saved preferences, and
 * signs in either with typed credentials or with a stored mobile token. Both paths fill the shared
 * params array and run LoginTask, which posts JSON to the login or relogin URL. On success it
 * stores the token and server defaults in settings and in the Caldelia application object, may
 * show an upgrade dialog, then calls setAppIcon. That downloads the icon once if it is missing and
 * then calls onNewIntent, which opens MainActivity. onCreate must load the stored token, group and
 * user before onResume calls relogin, because relogin does nothing while any of them is empty.
 */
package com.caldelia.wisenewsapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.caldelia.wisenewsapp.classes.Highlight;
import com.caldelia.wisenewsapp.fragments.TermsAndConditionsFragment;
import com.caldelia.wisenewsapp.widgets.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends FragmentActivity so the terms fragment can be placed through the support fragment
 * manager.
 */
public class LoginActivity extends FragmentActivity
{
    /**
     * Input fields bound in onCreate; the click handler reads their current text rather than the
     * cached strings below.
     */
    private EditText group;
    private EditText username;
    private EditText password;
    private Button login;
    private ImageView loginView;
    /**
     * The application instance, cast from getApplication; it is saved into the instance state
     * bundle and restored from it.
     */
    private Caldelia caldelia;
    /**
     * Combined language code such as "en-zh", chosen in onCreate when none is stored.
     */
    private String language;
    private String fontSize;
    /**
     * Private preference file named by caldelia.getXML(); it holds the token, the saved ids and
     * every default written after a login.
     */
    private SharedPreferences settings;
    private ProgressBar progressBar;

    /**
     * Loaded from settings in onCreate; relogin sends these values, not the text in the fields.
     */
    private String groupStr;
    private String usernameStr;
    private String passwordStr;
    private String mobileTokenStr;
    /**
     * Telephony device id on older Android, otherwise the secure ANDROID_ID; it is sent with both
     * request types.
     */
    private String deviceId;
    /**
     * At most one request is kept; each new start cancels the previous task, so a cancelled task's
     * onPostExecute never runs.
     */
    private LoginTask loginTask;
    /**
     * Shared argument array; it is reassigned with 9 slots for LoginTask or 3 slots for
     * GetMobileIconTask before each execute.
     */
    private String[] params;
    private Utilities utilities;
    /**
     * Time of the last back press at the root screen; 0 means no earlier press.
     */
    private long exitTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        caldelia = (Caldelia) getApplication();
        utilities = new Utilities(this);

        // Restores the application state after recreation, before getXML is used to open the
        // preference file.
        if (savedInstanceState != null)
        {
            caldelia.setCaldelia((Caldelia) savedInstanceState.
                    getSerializable("caldelia"));
        }

        // Mode 0 is MODE_PRIVATE; "medium" is the font size when none is saved.
        settings = getSharedPreferences(caldelia.getXML(), 0);
        language = settings.getString("language", "");
        fontSize = settings.getString("font_size", "medium");

        // Runs only when no language is stored. The device locale decides first, for example en_US
        // gives language "en", so "en-zh". The Chinese checks compare whole Locale objects, so
        // only zh_TW and zh_CN match; zh_HK falls through to the area switch. An area outside 0–3
        // leaves language empty.
        if (language.equals(""))
        {
            if (Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage()))
            {
                language = "en-zh";
            } else if (Locale.getDefault().equals(Locale.TRADITIONAL_CHINESE))
            {
                language = "zh-zh";
            } else if (Locale.getDefault().equals(Locale.SIMPLIFIED_CHINESE))
            {
                language = "zh_CN-zh_CN";
            } else
            {
                switch (caldelia.getArea())
                {
                    case 0:
                        language = "en-zh";
                        break;

                    case 1:
                        language = "en-zh";
                        break;

                    case 2:
                        language = "zh-zh";
                        break;

                    case 3:
                        language = "zh_CN-zh_CN";
                        break;
                }
            }
        }
        // Runs before setContentView, so the layout is inflated after the locale and font size are
        // switched.
        utilities.switchLanguageAndFontSize(this,
                utilities.getLocale(language), utilities.getFontSize(fontSize));

        setContentView(R.layout.login);

        // The terms fragment is shown until is_agree is true; it is not added to the back stack.
        if (isShowTerms())
        {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction =
                    fragmentManager.beginTransaction();
            Fragment fragment = new TermsAndConditionsFragment();
            fragmentTransaction.replace(R.id.fragment_container, fragment,
                    "terms_and_conditions");
            fragmentTransaction.commit();
        }

        loginView = (ImageView) findViewById(R.id.login_img);
        group = (EditText) findViewById(R.id.group);
        username = (EditText) findViewById(R.id.username);
        password = (EditText) findViewById(R.id.password);
        login = (Button) findViewById(R.id.login);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);

        // Enlarges the minimum size by 10 percent of the measured size. For example, 200 by 100
        // becomes a minimum of 220 by 110, and the cast truncates any fraction.
        loginView.measure(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        final int width = loginView.getMeasuredWidth();
        final int height = loginView.getMeasuredHeight();
        loginView.setMinimumWidth((int) (width * 1.1));
        loginView.setMinimumHeight((int) (height * 1.1));

        // Resets the password field to the default typeface, then masks the characters.
        password.setTypeface(Typeface.DEFAULT);
        password.setTransformationMethod(new PasswordTransformationMethod());

        // Saved credentials; onPostExecute removes "password" after a successful login, so the
        // password is normally empty from then on.
        groupStr = settings.getString("groupId", "");
        usernameStr = settings.getString("userId", "");
        passwordStr = settings.getString("password", "");
        mobileTokenStr = settings.getString("mobileToken", "");
        deviceId = null;

        // From API 29 the telephony device identifier is not open to ordinary apps, so only older
        // versions ask for it.
        if (Build.VERSION.SDK_INT < 29)
        {
            TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

            if (tm.getDeviceId() != null)
            {
                deviceId = tm.getDeviceId();
            }
        }


        // Fallback when telephony gave nothing or was skipped.
        if (deviceId == null)
        {
            deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        // Stores the derived language so the next launch skips locale detection; commit writes
        // synchronously.
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("language", language);
        editor.commit();

        // Caldelia takes the values from the first preference file before the fallback below runs.
        caldelia.setLanguage(language);
        caldelia.setFontSize(fontSize);
        caldelia.setDeviceId(deviceId);
        caldelia.setGroupId(groupStr);
        caldelia.setUserId(usernameStr);
        caldelia.setMobileToken(mobileTokenStr);

        // Used only when both ids are empty. It reads the default preference file, where the token
        // key is "token" rather than "mobileToken". These values reach only the fields and
        // relogin, not caldelia.
        if (groupStr.equalsIgnoreCase("") && usernameStr.equalsIgnoreCase(""))
        {
            SharedPreferences sharedPreferences = PreferenceManager.
                    getDefaultSharedPreferences(this);

            groupStr = sharedPreferences.getString("groupId", "");
            usernameStr = sharedPreferences.getString("userId", "");
            mobileTokenStr = sharedPreferences.getString("token", "");
        }

        group.setText(groupStr);
        username.setText(usernameStr);
        password.setText(passwordStr);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Set again on every onStart; each call replaces the previous listener.
        login.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ConnectivityManager cm = (ConnectivityManager)
                        getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo ni = cm.getActiveNetworkInfo();

                // All three fields must be non-empty; otherwise the login_error toast is shown and
                // no request is sent.
                if (!group.getText().toString().isEmpty() &&
                        !username.getText().toString().isEmpty() &&
                        !password.getText().toString().isEmpty())
                {
                    if (ni != null && ni.isAvailable())
                    {
                        if (loginTask != null)
                        {
                            loginTask.cancel(true);
                        }

                        // Stored now so onPostExecute can save the entered ids as groupId and
                        // userId.
                        caldelia.setGroupId(group.getText().toString());
                        caldelia.setUserId(username.getText().toString());

                        // Login layout: [0] URL, which doInBackground uses to pick the body; [1]
                        // group; [2] user; [3] password; [4] device id; [5] platform; [6] app
                        // version; [7] empty osInfo; [8] region. The login body does not use [8].
                        params = new String[9];
                        params[0] = caldelia.getLoginURL();
                        params[1] = group.getText().toString();
                        params[2] = username.getText().toString();
                        params[3] = password.getText().toString();
                        params[4] = deviceId;
                        params[5] = "android";

                        try
                        {
                            // If the package lookup fails, slot 6 stays null, and org.json's put
                            // with a null value leaves the key out of the body.
                            params[6] = getPackageManager().
                                    getPackageInfo(getPackageName(), 0).versionName;
                        } catch (PackageManager.NameNotFoundException e)
                        {
                            e.printStackTrace();
                        }

                        params[7] = "";

                        // Area 0 to 3 maps to dev, hk, tw and cn; any other area leaves slot 8
                        // null.
                        switch (caldelia.getArea())
                        {
                            case 0:
                                params[8] = "dev";
                                break;

                            case 1:
                                params[8] = "hk";
                                break;

                            case 2:
                                params[8] = "tw";
                                break;

                            case 3:
                                params[8] = "cn";
                                break;
                        }

                        loginTask = new LoginTask();
                        loginTask.execute(params);
                    } else
                    {
                        utilities.creatToast(LoginActivity.this,
                                getString(R.string.no_network), Toast.LENGTH_LONG);
                    }
                } else
                {
                    utilities.creatToast(getApplicationContext(),
                            getString(R.string.login_error), Toast.LENGTH_LONG);
                }
            }
        });
    }

    /**
     * Only delegates to relogin; onResume calls it, and so does onBackPressed when the last
     * fragment is popped.
     */
    public void checkServerIsAlive()
    {
        relogin();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Tries a token sign-in on every resume while a network is available and the terms are
        // accepted; without a network it shows a toast.
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();

        if (ni != null && ni.isAvailable())
        {
            if (!isShowTerms())
            {
                checkServerIsAlive();
            }
        } else
        {
            utilities.creatToast(this, getString(R.string.no_network), Toast.LENGTH_LONG);
        }
    }

    /**
     * Called by the system and also directly by setAppIcon and GetMobileIconTask with getIntent().
     * It builds the MainActivity intent from the extras or the link data.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        Bundle extras = intent.getExtras();
        Uri uri = intent.getData();

        Intent mainIntent = new Intent(LoginActivity.this, MainActivity.class);
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Extras that carry "data" are passed on unchanged, marked with uri set to false.
        if (extras != null && extras.containsKey("data"))
        {
            extras.putBoolean("uri", false);
            mainIntent.putExtras(extras);
        } else if (uri != null)
        {
            Bundle bundle = new Bundle();
            String fid = uri.getQueryParameter("folderId");
            String type = uri.getQueryParameter("mediaType");
            String did = uri.getQueryParameter("docId");
            JSONObject data = new JSONObject();

            try
            {
                data.put("fid", fid);
                data.put("t", type);
                data.put("a", "f");
                data.put("did", did);
            } catch (JSONException e)
            {
                e.printStackTrace();
            }

            bundle.putBoolean("uri", true);
            bundle.putString("data", data.toString());

            mainIntent.putExtras(bundle);
        } else
        {
            // With no payload, this replaces the flags, so the target uses RESET_TASK_IF_NEEDED
            // instead of CLEAR_TASK.
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        }

        // Navigates only when a token is stored. onPostExecute commits the server token before
        // this runs, so an empty token from the server keeps the user on this screen.
        if (!settings.getString("mobileToken", "").isEmpty())
        {
            startActivity(mainIntent);
            finish();
        }
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any running request before the activity goes away.
        if (loginTask != null)
        {
            loginTask.cancel(true);
        }

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Pairs with the restore at the start of onCreate.
        outState.putSerializable("caldelia", caldelia);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Hides the keyboard for touches that no child view consumed; it returns whether the
        // keyboard was hidden.
        InputMethodManager inputMethodManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);

        return inputMethodManager.hideSoftInputFromWindow(
                getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Downloads the icon only when no icon file exists; otherwise it hides the progress bar and
     * goes straight on to navigation.
     */
    private void setAppIcon()
    {
        if (!isExistIcon())
        {
            params = new String[3];
            // Icon request arguments: base URL, the icon version saved by onPostExecute, and the
            // stored token.
            params[0] = caldelia.getGetMobileIcon();
            params[1] = settings.getString("version", "");
            params[2] = settings.getString("mobileToken", "");

            GetMobileIconTask getMobileIconTask = new GetMobileIconTask();
            getMobileIconTask.execute(params);
        } else
        {
            progressBar.setVisibility(ProgressBar.INVISIBLE);
            onNewIntent(getIntent());
        }
    }

    private Boolean isExistIcon()
    {
        Boolean isExist = false;
        // getDir returns the private directory for the name "caldelia" and creates it if needed.
        File filesDir = getDir("caldelia", MODE_PRIVATE);
        File iconName = new File(filesDir, "icon.png");

        if (iconName.exists())
        {
            isExist = true;
        }

        return isExist;
    }

    private void saveAppIcon(Bitmap bitmap)
    {
        // getDir already creates the directory; mkdirs runs only if it is still missing.
        File filesDir = getDir("caldelia", MODE_PRIVATE);

        if (!filesDir.exists())
        {
            filesDir.mkdirs();
        }

        File iconName = new File(filesDir, "icon.png");

        try
        {
            FileOutputStream fileOutputStream = new FileOutputStream(iconName);
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns the text after the last slash. For example, "icons/v3" gives "v3"; with no slash,
     * lastIndexOf gives -1, so the whole string is returned; an empty URL gives "".
     */
    private String getAppIconsVersion(String url)
    {
        return url.substring(url.lastIndexOf("/") + 1);
    }

    /**
     * Only is_agree decides the result: terms are shown until it is stored as true.
     */
    private Boolean isShowTerms()
    {
        String appVersion = settings.getString("app_version", "");
        Boolean isAgree = settings.getBoolean("is_agree", false);

        return !isAgree;
    }

    /**
     * Token sign-in; it returns silently unless the token, group and user loaded in onCreate are
     * all non-empty.
     */
    public void relogin()
    {
        if (mobileTokenStr == null || mobileTokenStr.equalsIgnoreCase(""))
        {
            return;
        }

        if (groupStr == null || groupStr.equalsIgnoreCase(""))
        {
            return;
        }

        if (usernameStr == null || usernameStr.equalsIgnoreCase(""))
        {
            return;
        }

        if (loginTask != null)
        {
            loginTask.cancel(true);
        }

        // Caldelia takes the ids from the text fields, while the request carries the values loaded
        // in onCreate.
        caldelia.setGroupId(group.getText().toString());
        caldelia.setUserId(username.getText().toString());

        // Relogin layout differs from login: [3] is the device id, [4] is the token, and [8] is
        // sent as regionVersion.
        params = new String[9];
        params[0] = caldelia.getReloginURL();
        params[1] = groupStr;
        params[2] = usernameStr;
        params[3] = deviceId;
        params[4] = mobileTokenStr;
        params[5] = "android";

        try
        {
            params[6] = getPackageManager().
                    getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        params[7] = "";

        switch (caldelia.getArea())
        {
            case 0:
                params[8] = "dev";
                break;

            case 1:
                params[8] = "hk";
                break;

            case 2:
                params[8] = "tw";
                break;

            case 3:
                params[8] = "cn";
                break;
        }

        loginTask = new LoginTask();
        loginTask.execute(params);
    }

    @Override
    public void onBackPressed()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Pops fragments first; when the count was 1, the last one has just gone and a token
        // sign-in is tried.
        int index = fragmentManager.getBackStackEntryCount();

        if (index != 0)
        {
            fragmentManager.popBackStack();

            if (index == 1)
            {
                checkServerIsAlive();
            }
        } else
        {
            // Press back twice within two seconds to exit
            if (System.currentTimeMillis() - exitTime > 2000)
            {
                utilities.creatToast(LoginActivity.this,
                        getString(R.string.exit), Toast.LENGTH_SHORT);
                exitTime = System.currentTimeMillis();
            } else
            {
                finish();
            }
        }
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread, and doInBackground runs on a worker
     * thread.
     */
    class LoginTask extends AsyncTask<String, Integer, String>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressBar.setVisibility(ProgressBar.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params)
        {
            String url = params[0];
            JSONObject jsonObject = new JSONObject();
            StringBuilder result = new StringBuilder();

            // Picks the body by comparing params[0], ignoring case, with the two caldelia URLs.
            // Any other URL returns "", which makes parsing fail in onPostExecute and shows the
            // no_network toast.
            if (url != null && url.equalsIgnoreCase(caldelia.getLoginURL()))
            {
                String groupId = params[1];
                String userId = params[2];
                String password = params[3];
                String deviceId = params[4];
                String deviceType = params[5];
                String currentVersion = params[6];
                String osInfo = params[7];

                try
                {
                    jsonObject.put("groupId", groupId);
                    jsonObject.put("userId", userId);
                    jsonObject.put("deviceId", deviceId);
                    jsonObject.put("password", password);
                    jsonObject.put("deviceType", deviceType);
                    jsonObject.put("currentVersion", currentVersion);
                    jsonObject.put("osInfo", osInfo);
                } catch (JSONException e)
                {
                    e.printStackTrace();
                    // Returns the still-empty result when the body cannot be built.
                    return result.toString();
                }
            } else if (url != null &&
                    url.equalsIgnoreCase(caldelia.getReloginURL()))
            {
                String groupId = params[1];
                String userId = params[2];
                String deviceId = params[3];
                String mobileToken = params[4];
                String deviceType = params[5];
                String currentVersion = params[6];
                String osInfo = params[7];
                String area = params[8];

                try
                {
                    jsonObject.put("groupId", groupId);
                    jsonObject.put("userId", userId);
                    jsonObject.put("deviceId", deviceId);
                    jsonObject.put("mobileToken", mobileToken);
                    jsonObject.put("deviceType", deviceType);
                    jsonObject.put("currentVersion", currentVersion);
                    jsonObject.put("osInfo", osInfo);
                    jsonObject.put("regionVersion", area);
                } catch (JSONException e)
                {
                    e.printStackTrace();
                    return result.toString();
                }
            } else
            {
                return result.toString();
            }

            // Posts the body as UTF-8 JSON; a non-200 status leaves the result empty.
            try
            {
                HttpPost httpPost = new HttpPost(url);
                httpPost.setHeader("Content-type", "application/json");
                StringEntity stringEntity = new StringEntity(
                        jsonObject.toString(), "UTF-8");
                httpPost.setEntity(stringEntity);

                HttpClient httpClient = new DefaultHttpClient();
                HttpResponse httpResponse = httpClient.execute(httpPost);

                if (httpResponse.getStatusLine().getStatusCode() ==
                        HttpStatus.SC_OK)
                {
                    BufferedReader br = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                    String line;

                    // Lines are joined without separators, which does not change the meaning of
                    // the JSON.
                    while ((line = br.readLine()) != null)
                    {
                        result.append(line);
                    }

                    br.close();
                }

                httpClient.getConnectionManager().shutdown();
            } catch (Exception e)
            {
                // A network failure is only logged, so the result stays empty.
                e.printStackTrace();
            }

            return result.toString();
        }

        @Override
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);

            try
            {
                // An empty or invalid response throws here and ends in the catch at the bottom,
                // which shows no_network.
                JSONObject jsonObject = new JSONObject(s);
                String returnCode = jsonObject.getString("returnCode");

                // Only the return code "50000" counts as success; every other code goes to
                // handleReturnCode.
                if (returnCode.equals("50000"))
                {
                    List<String> colorTones = new ArrayList<>();
                    JSONArray tempColorTones = new JSONArray();
                    String mobileToken = "";
                    String defaultLanguage = "";
                    String appIconsDownloadUrl = "";
                    String colorTone = "";
                    String defaultDateRangePeriod = "";
                    String defaultMClipDateModeDateRangePeriod = "";
                    String defaultMClipDateRangePeriod = "";
                    String defaultPubType = "";
                    String defaultRegion = "";
                    String defaultMediaType = "";
                    String defaultSortOrder = "";
                    String savedHighlightEnable = "";
                    String helpNSupport = "";
                    String cloudEnable = "";
                    String frontPageEnable = "";

                    // Each optional field stays "" when the key is missing or JSON null.
                    if (!jsonObject.isNull("mobileToken"))
                    {
                        mobileToken = jsonObject.getString("mobileToken");
                    }

                    if (!jsonObject.isNull("defaultLanguage"))
                    {
                        defaultLanguage =
                                jsonObject.getString("defaultLanguage");
                    }

                    if (!jsonObject.isNull("appIconsDownloadUrl"))
                    {
                        appIconsDownloadUrl =
                                jsonObject.getString("appIconsDownloadUrl");
                    }

                    if (!jsonObject.isNull("colorTone"))
                    {
                        colorTone = jsonObject.getString("colorTone");
                    }

                    if (!jsonObject.isNull("colorTones"))
                    {
                        tempColorTones = jsonObject.getJSONArray("colorTones");
                    }

                    for (int i = 0; i < tempColorTones.length(); i++)
                    {
                        colorTones.add(tempColorTones.getString(i));
                    }

                    if (!jsonObject.isNull("defaultDateRangePeriod"))
                    {
                        defaultDateRangePeriod =
                                jsonObject.getString("defaultDateRangePeriod");
                    }

                    if (!jsonObject.isNull("defaultMClipDateModeDateRangePeriod"))
                    {
                        defaultMClipDateModeDateRangePeriod =
                                jsonObject.getString("defaultMClipDateModeDateRangePeriod");
                    }

                    if (!jsonObject.isNull("defaultMClipDateRangePeriod"))
                    {
                        defaultMClipDateRangePeriod =
                                jsonObject.getString("defaultMClipDateRangePeriod");
                    }

                    if (!jsonObject.isNull("defaultPubType"))
                    {
                        defaultPubType =
                                jsonObject.getString("defaultPubType");
                    }

                    if (!jsonObject.isNull("defaultRegion"))
                    {
                        defaultRegion =
                                jsonObject.getString("defaultRegion");
                    }

                    if (!jsonObject.isNull("defaultMediaType"))
                    {
                        defaultMediaType =
                                jsonObject.getString("defaultMediaType");
                    }

                    if (!jsonObject.isNull("defaultSortOrder"))
                    {
                        defaultSortOrder =
                                jsonObject.getString("defaultSortOrder");
                    }

                    if (!jsonObject.isNull("savedHighlightEnable"))
                    {
                        savedHighlightEnable =
                                jsonObject.getString("savedHighlightEnable");
                    }

                    if (!jsonObject.isNull("helpNSupport"))
                    {
                        helpNSupport =
                                jsonObject.getString("helpNSupport");
                    }

                    if (!jsonObject.isNull("cloudEnable"))
                    {
                        cloudEnable = jsonObject.getString("cloudEnable");
                    }

                    if (!jsonObject.isNull("frontPageEnable"))
                    {
                        frontPageEnable = jsonObject.getString("frontPageEnable");
                    }

                    // Single-element sets built from the server defaults; the three Highlight
                    // objects below share these same set instances.
                    Set<String> pubTypeSet = new TreeSet<>();
                    pubTypeSet.add(defaultPubType);

                    Set<String> regionTypeSet = new TreeSet<>();
                    regionTypeSet.add(defaultRegion);

                    SharedPreferences.Editor editor = settings.edit();

                    // The token is written even when it is empty, and onNewIntent then refuses to
                    // navigate.
                    editor.putString("mobileToken", mobileToken);

                    // onCreate always writes a language, so the server default is used only when
                    // that stored value is empty.
                    if (settings.getString("language", "").isEmpty())
                    {
                        editor.putString("language", defaultLanguage);
                    }

                    // Date, media, region and media type are reset to the server defaults on every
                    // login; the two sort orders are set only when none is stored.
                    editor.putString("date", defaultDateRangePeriod);
                    editor.putStringSet("media", pubTypeSet);
                    editor.putStringSet("region", regionTypeSet);
                    editor.putString("media_type", defaultMediaType);

                    if (settings.getString("sorting", "").isEmpty())
                    {
                        editor.putString("sorting", defaultSortOrder);
                    }

                    if (settings.getString("mclip_sorting", "").isEmpty())
                    {
                        editor.putString("mclip_sorting", defaultSortOrder);
                    }

                    editor.putString("save_as_highlight", savedHighlightEnable);
                    editor.putString("groupId", caldelia.getGroupId());
                    editor.putString("userId", caldelia.getUserId_2());
                    // The password is not kept on the device; the stored token signs in again.
                    editor.remove("password");
                    // Last path segment of the icon URL; setAppIcon uses it as the icon path.
                    editor.putString("version", getAppIconsVersion(appIconsDownloadUrl));
                    editor.putString("device_id", deviceId);
                    editor.putString("help", helpNSupport);

                    editor.commit();

                    // Values are read back from settings after the commit, so stored user choices
                    // win over the server defaults.
                    caldelia.setDeviceId(deviceId);
                    caldelia.setLanguage(settings.getString("language", defaultLanguage));
                    caldelia.setMobileToken(mobileToken);
                    caldelia.setColorTone(colorTone);
                    caldelia.setColorTones(colorTones);
                    caldelia.setMediaType(settings.getString("media_type", defaultMediaType));
                    caldelia.setSortOrder(settings.getString("sorting", defaultSortOrder));
                    caldelia.setMClipSortOrder(settings.getString("mclip_sorting", defaultSortOrder));
                    caldelia.setSavedHighlightEnable(savedHighlightEnable);
                    // Only "1" enables these; a missing key gives "" and so false.
                    caldelia.setCloudEnable(cloudEnable.equals("1"));
                    caldelia.setFrontPageEnable(frontPageEnable.equals("1"));

                    // Sharing is disabled only by an explicit "0"; optString returns "" for a
                    // missing key.
                    caldelia.setSettingShareWhatsappDisable(jsonObject.
                            optString("shareWhatsappEnable").equals("0"));

                    caldelia.setSettingShareSMSDisable(jsonObject.
                            optString("shareSmsEnable").equals("0"));

                    /**
                     * Show images
                     */
                    if (!settings.getBoolean("defaultShowImagesEnable", false) &&
                            jsonObject.optString("showImagesEnable").equals("0"))
                    {
                        // The server's "0" is applied once; the default flag records that it was
                        // applied, so later logins keep the user's own choice. The same pattern
                        // repeats for excerpts, grouping and keyword highlights.
                        caldelia.setShowImages(false);
                        editor.putBoolean("show_images", false);
                        editor.putBoolean("defaultShowImagesEnable", true);
                    }

                    /**
                     * Show excerpts
                     */
                    if (!settings.getBoolean("defaultShowExcerptsEnable", false) &&
                            jsonObject.optString("showExcerptsEnable").equals("0"))
                    {
                        caldelia.setShowExcerpt(false);
                        editor.putBoolean("show_excerpts", false);
                        editor.putBoolean("defaultShowExcerptsEnable", true);
                    }

                    /**
                     * Group articles
                     */
                    if (!settings.getBoolean("defaultGroupArticlesEnable", false) &&
                            jsonObject.optString("groupArticlesEnable").equals("0"))
                    {
                        caldelia.setGroupArticles(false);
                        editor.putBoolean("group_articles", false);
                        editor.putBoolean("defaultGroupArticlesEnable", true);
                    }

                    /**
                     * Highlight keywords
                     */
                    if (!settings.getBoolean("defaultHighlightKeywordEnable", false) &&
                            jsonObject.optString("highlightKeywordEnable").equals("0"))
                    {
                        caldelia.setHighlightKeywords(false);
                        editor.putBoolean("highlight_keywords", false);
                        editor.putBoolean("defaultHighlightKeywordEnable", true);
                    }

                    // The editor is reused after the first commit; this second commit stores the
                    // display flags.
                    editor.commit();

                    // The three highlights share the language and sets and differ only in their
                    // date range period.
                    Highlight highlight = new Highlight();
                    highlight.setLanguage(defaultLanguage);
                    highlight.setPubTypeSet(pubTypeSet);
                    highlight.setRegionTypeSet(regionTypeSet);
                    highlight.setDateRangePeriod(defaultDateRangePeriod);
                    highlight.setAuthor("");
                    highlight.setSavedHighlightId(settings.getString("savedHighlightId", ""));
                    highlight.setKeyword("");
                    caldelia.setHighlight(highlight);

                    Highlight mClipDateModeHighlight = new Highlight();
                    mClipDateModeHighlight.setLanguage(defaultLanguage);
                    mClipDateModeHighlight.setPubTypeSet(pubTypeSet);
                    mClipDateModeHighlight.setRegionTypeSet(regionTypeSet);
                    mClipDateModeHighlight.setDateRangePeriod(defaultMClipDateModeDateRangePeriod);
                    mClipDateModeHighlight.setAuthor("");
                    mClipDateModeHighlight.setSavedHighlightId(settings.getString("savedHighlightId", ""));
                    mClipDateModeHighlight.setKeyword("");
                    caldelia.setMClipDateModeHighlight(mClipDateModeHighlight);

                    Highlight mClipHighlight = new Highlight();
                    mClipHighlight.setLanguage(defaultLanguage);
                    mClipHighlight.setPubTypeSet(pubTypeSet);
                    mClipHighlight.setRegionTypeSet(regionTypeSet);
                    mClipHighlight.setDateRangePeriod(defaultMClipDateRangePeriod);
                    mClipHighlight.setAuthor("");
                    mClipHighlight.setSavedHighlightId(settings.getString("savedHighlightId", ""));
                    mClipHighlight.setKeyword("");
                    caldelia.setMClipHighlight(mClipHighlight);

                    // Starts every login with an empty dashboard stack.
                    Stack<Highlight> highlightStack = new Stack<>();
                    caldelia.setDashboardHighlights(highlightStack);

                    PackageManager packageManager = getPackageManager();
                    PackageInfo packageInfo;

                    try
                    {
                        packageInfo = packageManager.getPackageInfo(
                                getPackageName(), 0);
                        String currentVersion = packageInfo.versionName;
                        JSONObject upgradeMessage = new JSONObject();
                        JSONObject upgradeButton1 = new JSONObject();
                        JSONObject upgradeButton2 = new JSONObject();

                        if (!jsonObject.isNull("upgradeMessage"))
                        {
                            upgradeMessage =
                                    jsonObject.getJSONObject("upgradeMessage");
                        }

                        if (!jsonObject.isNull("upgradeButton1"))
                        {
                            upgradeButton1 =
                                    jsonObject.getJSONObject("upgradeButton1");
                        }

                        if (!jsonObject.isNull("upgradeButton2"))
                        {
                            upgradeButton2 =
                                    jsonObject.getJSONObject("upgradeButton2");
                        }

                        // If any of these three keys is missing, getString throws and the catch
                        // below only logs it, so neither the dialog nor setAppIcon runs.
                        String latestVersion =
                                jsonObject.getString("androidVersion");
                        String forceUpgrade =
                                jsonObject.getString("forceUpgrade");
                        final String latestVersionDownloadUrl =
                                jsonObject.getString("appDownloadUrl");

                        // Versions are compared by text equality, not by order. For example, "1.2"
                        // and "1.10" differ, so any difference, even an older server version,
                        // shows the dialog.
                        if (latestVersionDownloadUrl != null &&
                                latestVersion != null &&
                                !latestVersion.equalsIgnoreCase(currentVersion))
                        {
                            AlertDialog.Builder dialog =
                                    new AlertDialog.Builder(LoginActivity.this);
                            dialog.setTitle("");
                            // Each text is looked up by the key from getMyFavouritesValue; a
                            // missing key throws before the dialog is shown.
                            dialog.setMessage(upgradeMessage.getString(
                                    utilities.getMyFavouritesValue()));
                            dialog.setPositiveButton(upgradeButton1.getString(
                                    utilities.getMyFavouritesValue()),
                                    new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            // Opens the download URL; this button does not call
                                            // setAppIcon, so the user stays on this screen.
                                            Intent intent = new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse(latestVersionDownloadUrl));
                                            startActivity(intent);
                                            dialog.dismiss();
                                        }
                                    });

                            // Only when forceUpgrade is "0" is a second button added, which
                            // continues to the icon step and navigation.
                            if (forceUpgrade.equals("0"))
                            {
                                dialog.setNegativeButton(upgradeButton2.getString(
                                        utilities.getMyFavouritesValue()),
                                        new DialogInterface.OnClickListener()
                                        {
                                            @Override
                                            public void onClick(DialogInterface dialog,
                                                                int which)
                                            {
                                                setAppIcon();
                                                dialog.dismiss();
                                            }
                                        });
                            }

                            AlertDialog myDialog = dialog.create();
                            myDialog.show();

                            // Hides the spinner while the dialog waits for a choice.
                            progressBar.setVisibility(ProgressBar.INVISIBLE);
                        } else
                        {
                            setAppIcon();
                        }
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                } else
                {
                    // Prints the failure code, passes it to the shared handler, then stops the
                    // spinner.
                    System.out.println(returnCode);
                    utilities.handleReturnCode(LoginActivity.this, returnCode);
                    progressBar.setVisibility(ProgressBar.INVISIBLE);
                }
            } catch (JSONException e)
            {
                e.printStackTrace();
                progressBar.setVisibility(ProgressBar.INVISIBLE);
                utilities.creatToast(LoginActivity.this,
                        getString(R.string.no_network), Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Downloads the icon image. For example, base B, version v3 and token T give the URL
     * "B/v3?mobileToken=T".
     */
    class GetMobileIconTask extends AsyncTask<String, Integer, Bitmap>
    {
        @Override
        protected Bitmap doInBackground(String... params)
        {
            String url = params[0] + "/" + params[1] + "?mobileToken=" + params[2];
            // Log without the token
            Log.e("download url", params[0] + "/" + params[1]);
            Bitmap bitmap = null;

            try
            {
                HttpGet httpGet = new HttpGet(url);
                HttpClient httpClient = new DefaultHttpClient();
                HttpResponse httpResponse = httpClient.execute(httpGet);

                if (httpResponse.getStatusLine().getStatusCode() ==
                        HttpStatus.SC_OK)
                {
                    InputStream inputStream =
                            httpResponse.getEntity().getContent();
                    // decodeStream returns null when the data is not an image.
                    bitmap = BitmapFactory.decodeStream(inputStream);
                    inputStream.close();
                }

                httpClient.getConnectionManager().shutdown();
            } catch (Exception e)
            {
                e.printStackTrace();
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap)
        {
            super.onPostExecute(bitmap);

            // Saves only a decoded, non-empty bitmap; navigation continues either way.
            if (bitmap != null && bitmap.getByteCount() != 0)
            {
                saveAppIcon(bitmap);
            }

            progressBar.setVisibility(ProgressBar.INVISIBLE);
            // Passes the launch intent so its extras or link data reach MainActivity.
            onNewIntent(getIntent());
        }
    }
}
