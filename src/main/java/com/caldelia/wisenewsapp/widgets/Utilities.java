/*
 * Collects helper routines used across the app's screens. These cover unit and text formatting,
 * keyword highlighting that turns server markup into coloured spans, language and locale lookups,
 * and sizing of list and grid views to their content. They also build and flatten a category tree
 * parsed from JSON, keep selection state in step across fragments reached through their static
 * instance fields, and handle the session. Many methods read or write the app-wide state held by
 * the Caldelia application object, so they need an instance built with the Context constructor. A
 * server return code of E10001 leads through handleReturnCode to relogin, which runs ReloginTask.
 * When its reply carries the success code, that task refreshes saved preferences and the Caldelia
 * state and then starts SetPushTokenTask; any other parsed reply code logs the user out.
 */
package com.caldelia.wisenewsapp.widgets;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTabHost;

import com.caldelia.wisenewsapp.LoginActivity;
import com.caldelia.wisenewsapp.R;
import com.caldelia.wisenewsapp.Caldelia;
import com.caldelia.wisenewsapp.classes.Category;
import com.caldelia.wisenewsapp.classes.DateRangPeriod;
import com.caldelia.wisenewsapp.classes.Document;
import com.caldelia.wisenewsapp.classes.DocumentList;
import com.caldelia.wisenewsapp.classes.Highlight;
import com.caldelia.wisenewsapp.classes.PubType;
import com.caldelia.wisenewsapp.fragments.DeletedArticlesFragment;
import com.caldelia.wisenewsapp.fragments.FolderFragment;
import com.caldelia.wisenewsapp.fragments.FolderListsFragment;
import com.caldelia.wisenewsapp.fragments.GroupedArticlesFragment;
import com.caldelia.wisenewsapp.fragments.MyFavouritesFragment;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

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

public class Utilities {
    /**
     * Application-wide state object, set only by the Context constructor, so every method that
     * reads it needs an instance built that way.
     */
    private Caldelia    caldelia;
    /**
     * Scratch result of getCategoryfromCategories, read by initCategoryListView. It is cleared
     * before each search and read right after, so the two calls must stay paired.
     */
    private Category globalCategory;

    /**
     * Leaves caldelia null, so only methods that never touch it, such as the view-sizing and
     * highlighting helpers, work on an instance built this way.
     */
    public Utilities() {}

    public Utilities(Context context) {
        // The application context must be the Caldelia subclass, otherwise this cast throws
        // ClassCastException.
        this.caldelia = (Caldelia) context.getApplicationContext();
    }

    /**
     * Converts dp to pixels.
     */
    public int dp2px(Context context, float dp) {
        // A null context yields 0 instead of throwing.
        if (context == null) return 0;
        // Casting truncates toward zero: 1.5dp at density 1.5 gives 2.25 pixels, returned as 2.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, context.getResources().getDisplayMetrics());
    }

    public void creatToast(Context context, String text, int duration) {
        Toast toast = Toast.makeText(context, text, duration);
        // Centres the toast on screen instead of using the default position.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Maps a server return code to a UI reaction. The code must be non-null, and codes not listed
     * here are ignored silently.
     */
    public void handleReturnCode(Activity activity, String code) {
        if (code.equals("E10001")) {
            // The check is a substring match on the top activity's class name, so no relogin
            // starts while the login screen is showing.
            if (!this.getTopActivityName(activity).contains("LoginActivity")) {
                this.relogin(activity);
            }
        }
        else if (code.equals("10001")) {
            // Each login-related code shows its own string resource as a long toast.
            this.creatToast(activity, activity.getString(R.string.login_error_1),
                    Toast.LENGTH_LONG);
        }
        else if (code.equals("10002")) {
            this.creatToast(activity, activity.getString(R.string.login_error_2),
                    Toast.LENGTH_LONG);
        }
        else if (code.equals("10003")) {
            this.creatToast(activity, activity.getString(R.string.login_error_3),
                    Toast.LENGTH_LONG);
        }
        else if (code.equals("10009")) {
            this.creatToast(activity, activity.getString(R.string.login_error_4),
                    Toast.LENGTH_LONG);
        }
        else if (code.equals("20001")) {
            this.creatToast(activity, activity.getString(R.string.login_error_5),
                    Toast.LENGTH_LONG);
        }
        else if (code.equals("50003")) {
            this.creatToast(activity, activity.getString(R.string.error_saved_highlight),
                    Toast.LENGTH_LONG);
        }
        else if (code.equals("50005")) {
            this.creatToast(activity, activity.getString(R.string.error_limit_click),
                    Toast.LENGTH_LONG);
        }
        else if (code.equals("50006")) {
            // This is the only code answered with a modal dialog instead of a toast; its OK
            // listener does nothing beyond the default dismissal.
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setTitle(activity.getString(R.string.unable_to_save));
            dialog.setMessage(activity.getString(R.string.error_limit_favourites));
            dialog.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {}
            });

            AlertDialog alertDialog = dialog.create();
            alertDialog.show();
        }
    }

    /**
     * Returns 0 when the highlight list is null or no highlight belongs to folderId. Returns 1
     * when at least one belongs but none reports new articles, and 2 as soon as a matching one has
     * a new-article count above zero. Example: two matches with counts 0 and then 3 return 2 on
     * the second.
     */
    public int isContainHighlight(String folderId) {
        if (caldelia.getHighlights() == null) {
            return 0;
        }

        Boolean isContain = false;
        for (Highlight highlight: caldelia.getHighlights()) {
            if (highlight.getFolderId().equals(folderId)) {
                isContain = true;

                if (highlight.getNewArticleCount() > 0) {
                    return 2;
                }
            }
        }

        return isContain ? 1 : 0;
    }

    /**
     * Turns article body markup into a SpannableString. Paragraph tags become blank lines. When
     * doHighlight is set, each highlight font run gets a light-blue background and white text, and
     * all font tags are stripped.
     */
    public SpannableString highlightContentKeyword(Context context, String str, Boolean doHighlight) {
        // Index 0 is the opening tag with its inner space removed, 23 characters, and index 1 is
        // the closing tag, 7 characters. The offset arithmetic below depends on exactly these
        // lengths.
        String[] strArray = {
                "<fontclass=\"highlight\">",
                "</font>",
                "<p>"
        };
        // Collapsing the space first turns every opening tag into the 23-character form, so one
        // fixed length can be subtracted per tag.
        String result     = str.replace("<font class=\"highlight\">", strArray[0]);
        // The first paragraph tag is dropped and later ones become two newlines. Tag positions are
        // found after this step, so the inserted newlines already count toward them.
        result = result.replaceFirst(strArray[2], "").replace(strArray[2], "\n\n");

        if (doHighlight) {
            List<Integer> startList = new ArrayList<>();
            List<Integer> endList   = new ArrayList<>();

            int startPos, endPos = 0;
            int count = 0;
            // Records the raw index of each opening and closing tag, each search starting one past
            // the previous hit. The loop ends when no further opening tag is found, which leaves a
            // trailing -1 entry in each list; that is why the loops below stop at size() - 1.
            while (true) {
                startPos = count == 0 ? 0 : startList.get(count - 1) + 1;
                endPos   = count == 0 ? 0 : endList.get(count - 1) + 1;
                startPos = result.indexOf(strArray[0], startPos);
                endPos   = result.indexOf(strArray[1], endPos);
                startList.add(startPos);
                endList.add(endPos);
                if (startList.get(count) == -1)
                    break;
                count ++;
            }

            for (int i = 0; i < startList.size() - 1; i ++) {
                // Converts raw indices to positions in the stripped text. The i earlier tag pairs
                // removed 30 characters each, and the end also loses this run's own 23-character
                // opening tag. Example: opening tags at 5 and 40 with closings at 33 and 68 give
                // spans [5,10) and [10,15).
                startList.set(i, startList.get(i) - i * 31 + i);
                endList.set(i, endList.get(i) - i * 31 - 23 + i);
            }

            // Removes only the opening and closing font tags; paragraph tags at index 2 were
            // already handled above.
            for (int i = 0; i < strArray.length - 1; i ++) {
                result = result.replace(strArray[i], "");
            }

            SpannableString spannableString = new SpannableString(result);

            for (int i = 0; i < startList.size() - 1; i ++) {
                // Without a context no colours can be resolved, so the stripped text comes back
                // unstyled.
                if (context != null) {
                    // Exclusive-exclusive spans do not grow when text is inserted at their edges.
                    spannableString.setSpan(
                            new BackgroundColorSpan(context.getResources().getColor(R.color.light_blue)),
                            startList.get(i), endList.get(i), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    );
                    spannableString.setSpan(
                            new ForegroundColorSpan(context.getResources().getColor(R.color.white)),
                            startList.get(i), endList.get(i), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    );
                }
            }

            return spannableString;
        }
        else {
            // With highlighting off the font tags are simply removed; the paragraph handling above
            // still applies.
            for (int i = 0; i < strArray.length - 1; i ++) {
                result = result.replace(strArray[i], "");
            }

            return new SpannableString(result);
        }
    }

    /**
     * Uses the same span technique as highlightContentKeyword, but for excerpts. Here the opening
     * tag keeps its space, making it 24 characters and 31 per pair with the closing tag, and
     * paragraph tags are left untouched.
     */
    public SpannableString highlightExcerptKeyword(Context context, String str, Boolean doHighlight) {
        String[] strArray = {
                "<font class=\"highlight\">",
                "</font>"
        };

        String result = str;

        if (doHighlight) {
            List<Integer> startList = new ArrayList<>();
            List<Integer> endList   = new ArrayList<>();

            int startPos, endPos = 0;
            int count = 0;
            // Runs the same tag scan as the content variant, ending with a -1 sentinel entry in
            // each list.
            while (true) {
                startPos = count == 0 ? 0 : startList.get(count - 1) + 1;
                endPos   = count == 0 ? 0 : endList.get(count - 1) + 1;
                startPos = result.indexOf(strArray[0], startPos);
                endPos   = result.indexOf(strArray[1], endPos);
                startList.add(startPos);
                endList.add(endPos);
                if (startList.get(count) == -1)
                    break;
                count ++;
            }
            for (int i = 0; i < startList.size() - 1; i ++) {
                // Each earlier pair removed 31 characters, and the end also loses this run's
                // 24-character opening tag. Example: in x<font class="highlight">ab</font>y the
                // raw indices 1 and 27 become the span [1,3), which covers ab in the result xaby.
                startList.set(i, startList.get(i) - i * 31);
                endList.set(i, endList.get(i) - i * 31 - 24);
            }
            // Both tags are stripped here because the array holds no paragraph entry.
            for (int i = 0; i < strArray.length; i ++) {
                result = result.replace(strArray[i], "");
            }

            SpannableString spannableString = new SpannableString(result);
            for (int i = 0; i < startList.size() - 1; i ++) {
                if (context != null) {
                    spannableString.setSpan(
                            new BackgroundColorSpan(context.getResources().getColor(R.color.light_blue)),
                            startList.get(i), endList.get(i), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    );
                    spannableString.setSpan(
                            new ForegroundColorSpan(context.getResources().getColor(R.color.white)),
                            startList.get(i), endList.get(i), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                    );
                }
            }

            return spannableString;
        }
        else {
            for (int i = 0; i < strArray.length; i ++) {
                result = result.replace(strArray[i], "");
            }

            return new SpannableString(result);
        }
    }

    /**
     * uri is passed to the package manager as a package name. A NameNotFoundException is the only
     * sign of absence and becomes false.
     */
    public Boolean checkappInstalledOrNot(Context context, String uri) {
        PackageManager packageManager = context.getPackageManager();

        try {
            packageManager.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            return true;
        }
        catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Picks the map key used for localized names. The first two language abbreviations share the
     * English key, the third and fourth map to their own keys, and any other language gives null.
     */
    public String getValue() {
        String value = null;

        if (caldelia.getLanguage().equals(caldelia.getLanguageAbbArray()[0]) ||
                caldelia.getLanguage().equals(caldelia.getLanguageAbbArray()[1]))
        {
            value = "enName";
        }
        else if (caldelia.getLanguage().equals(caldelia.getLanguageAbbArray()[2])) {
            value = "big5Name";
        }
        else if (caldelia.getLanguage().equals(caldelia.getLanguageAbbArray()[3])) {
            value = "gbName";
        }

        return value;
    }

    /**
     * Unlike getValue, each of the four language abbreviations maps to a distinct key; an
     * unmatched language gives null.
     */
    public String getMyFavouritesValue() {
        String value = null;

        if (caldelia.getLanguage().equals(caldelia.getLanguageAbbArray()[0])) {
            value = "enZh";
        }
        else if (caldelia.getLanguage().equals(caldelia.getLanguageAbbArray()[1])) {
            value = "enZhCN";
        }
        else if (caldelia.getLanguage().equals(caldelia.getLanguageAbbArray()[2])) {
            value = "zh";
        }
        else if (caldelia.getLanguage().equals(caldelia.getLanguageAbbArray()[3])) {
            value = "zhCN";
        }

        return value;
    }

    /**
     * Finds the entry whose value field equals date and returns its name in the current language.
     * An empty date or no match falls back to the first entry, so the list must be non-empty or
     * get(0) throws.
     */
    public String getDateRangPeriodByLanguage(String date, List<DateRangPeriod> dateRangePeriods) {
        String displayedValue = "";

        if (date.isEmpty()) {
            displayedValue = dateRangePeriods.get(0).getInformation().get(this.getValue());
        }
        else {
            for (int i = 0; i < dateRangePeriods.size(); i ++) {
                if (date.equals(dateRangePeriods.get(i).getInformation().get("value"))) {
                    return dateRangePeriods.get(i).getInformation().get(this.getValue());
                }
            }
            displayedValue = dateRangePeriods.get(0).getInformation().get(this.getValue());
        }

        return displayedValue;
    }

    /**
     * Applies the same lookup and first-entry fallback as getDateRangPeriodByLanguage to
     * publication types.
     */
    public String getPubTypeByLanguage(String pubType, List<PubType> pubTypes) {
        String displayedValue = "";

        if (pubType.isEmpty()) {
            displayedValue = pubTypes.get(0).getInformation().get(this.getValue());
        }
        else {
            for (int i = 0; i < pubTypes.size(); i ++) {
                if (pubType.equals(pubTypes.get(i).getInformation().get("value"))) {
                    return pubTypes.get(i).getInformation().get(this.getValue());
                }
            }
            displayedValue = pubTypes.get(0).getInformation().get(this.getValue());
        }

        return displayedValue;
    }

    /**
     * Sizes a list view to the sum of its measured rows plus one divider between each pair of
     * rows. An mlistParams of 0 means no cap; otherwise the height is set only when the content
     * exceeds that cap. Example: three 40px rows with 2px dividers total 124px.
     */
    public void setListViewHeight(ListView listView, int mlistParams) {
        // get adapter
        BaseAdapter adapter = (BaseAdapter) listView.getAdapter();

        if (adapter == null) return;

        int totalHeight = 0;
        int realHeight  = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View itemView = adapter.getView(i, null, listView);
            // Zero specs are MeasureSpec UNSPECIFIED, so each row reports its natural height with
            // no width constraint.
            itemView.measure(0, 0);
            totalHeight += itemView.getMeasuredHeight();
            realHeight++;
        }

        ViewGroup.LayoutParams params  = listView.getLayoutParams();
        int dividerHeight = listView.getDividerHeight();
        totalHeight += dividerHeight * (realHeight - 1);

        if (mlistParams == 0) {
            params.height = totalHeight;
        }
        else if (totalHeight > mlistParams) {// only expand to menu height or max listParams if list is
                                               // larger
            params.height = mlistParams;
        }

        listView.setLayoutParams(params);
    }

    /**
     * Each of the ceil(count / columns) rows counts as height pixels, plus padding between rows.
     * rows is compared with that pixel total and used as a cap, with 0 meaning none. Example: 7
     * items in 3 columns make 3 rows, so height 100 and padding 10 total 320.
     */
    public void setGridViewHeight(GridView gridView, int rows, int height, int padding) {
        // get adapter
        BaseAdapter adapter = (BaseAdapter) gridView.getAdapter();

        if (adapter == null) return;

        int totalHeight = 0;
        int totalRows   = 0;
        for (int i = 0; i < Math.ceil((double)gridView.getCount() / (double)gridView.getNumColumns()); i++) {
            totalHeight += height;
            totalRows   += 1;
        }

        ViewGroup.LayoutParams params = gridView.getLayoutParams();

        totalHeight += (totalRows - 1) * padding;

        if (rows == 0) {
            params.height = totalHeight;
        }
        else if (totalHeight > rows) {
            params.height = rows;
        }

        gridView.setLayoutParams(params);
    }

    /**
     * Recursively fills category from one JSON node of the category tree, setting its level and
     * marking it checked when its catPath equals the selected catPath. Missing or null fields
     * become empty strings or empty arrays. A JSONException stops parsing of that node and leaves
     * it partly filled.
     */
    public void initCategory(Context context, DocumentList categoryList, JSONObject jsonObject, Category category, int level, String catPath) {
        try {
            String      name            = jsonObject.isNull("name") ? "" : jsonObject.getString("name");
            String      categoryName    = jsonObject.isNull("catPath") ? "" : jsonObject.getString("catPath");
            String      showCounter     = jsonObject.isNull("showCounter") ? "" : jsonObject.getString("showCounter");
            String      pushEnable      = jsonObject.isNull("pushEnable") ? "" : jsonObject.getString("pushEnable");
            String      highlightFolder = jsonObject.isNull("highlightFolder") ? "" : jsonObject.getString("highlightFolder");
            String      readOnly        = jsonObject.isNull("readOnly") ? "" : jsonObject.getString("readOnly");
            String      count           = jsonObject.isNull("count") ? "" : jsonObject.getString("count");
            JSONArray   savedHighIds    = jsonObject.isNull("savedHighlightIds") ? new JSONArray() : jsonObject.getJSONArray("savedHighlightIds");
            JSONArray   categoryItems   = jsonObject.isNull("categoryItem") ? new JSONArray() : jsonObject.getJSONArray("categoryItem");
            String      url             = jsonObject.isNull("url") ? "" : jsonObject.getString("url");
            String      type            = jsonObject.isNull("type") ? "" : jsonObject.getString("type");

            category.setName(name);
            category.setCatPath(categoryName);
            category.setShowCounter(showCounter);
            category.setPushEnable(pushEnable);
            category.setHighlightFolder(highlightFolder);
            // The folder whose catPath equals the list's folder id is forced read-only, whatever
            // the server flag says.
            category.setReadOnly(categoryList.getFolderId().equals(categoryName) ? "1" : readOnly);
            category.setCount(count);
            category.setLevel(level);
            category.setIsChecked(categoryName.equals(catPath));
            category.setUrl(url);
            category.setType(type);

            //此处保存当前landing page
            if(categoryName.equals(catPath)){
                SharedPreferences sharedPreferences = context.getSharedPreferences(caldelia.getXML(),context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString(caldelia.getGroupId()+"_"+caldelia.getUserId_2()+"_landing_page",category.getName());
                editor.commit();
            }

            // get saved highlights from json array
            for (int index = 0; index < savedHighIds.length(); index ++) {
                // Saved highlight ids are appended to the category's existing list.
                category.getSavedHighlightIds().add(savedHighIds.getString(index));
            }

            // determine if current category is leaf
            if (categoryItems.length() == 0) {
                // A node with no sub-items becomes a leaf. The self-copy created below for parent
                // nodes is a leaf as well.
                category.setIsLeaf(true);
            }

            // A node with children gets, as its first child, a copy of itself one level deeper,
            // marked as a leaf, with an empty item list and showCounter set to 0.
            if (categoryItems.length() != 0) {
                Category cat = new Category(category);
                cat.setLevel(cat.getLevel() + 1);
                cat.setCategoryItem(new ArrayList<Category>());
                cat.setIsLeaf(true);
                cat.setShowCounter("0");
                category.getCategoryItem().add(cat);
            }

            // to set sub-category
            for (int index = 0; index < categoryItems.length(); index ++) {
                category.getCategoryItem().add(new Category());
                JSONObject _jsonObject = categoryItems.getJSONObject(index);
                this.initCategory(context, categoryList, _jsonObject, category.getCategoryItem().get(index + 1), level + 1, catPath);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*
     * to init category in Category List, the category list contains categories
     * which display on screen. Get category from origin category list then add to listCategroy
     */
    public void initCategoryListView(List<Category> listCategory, List<Category> originCategory, Boolean isExpandAll) {
        if (isExpandAll) {
            // insert all categories to list view
            for (int index = 0; index < originCategory.size(); index ++) {
                listCategory.add(originCategory.get(index));
            }
        }
        else {
            for (int index = 0; index < listCategory.size(); index ++) {
                Category category = listCategory.get(index);
                // Cleared before every search so that a miss is not confused with the previous
                // entry's match.
                globalCategory = null;
                getCategoryfromCategories(category, originCategory);
                if (globalCategory != null) {
                    updateCategory(category, new Category(globalCategory));
                }
            }
        }
    }

    /*
     * find the category with the same catPath in the origin list and keep it in globalCategory.
     */
    public void getCategoryfromCategories(Category category, List<Category> categoryList) {
        // Depth-first search that does not stop on a hit. It descends only into non-matching
        // nodes, and a later match in traversal order overwrites an earlier one, so the last match
        // wins.
        for (Category _category : categoryList) {
            if (_category.getCatPath().equals(category.getCatPath())) {
                globalCategory = _category;
            }
            else {
                this.getCategoryfromCategories(category, _category.getCategoryItem());
            }
        }
    }

    /**
     * Copies name and count from CategoryB into CategoryA, then pairs children by index. Children
     * of A beyond B's child count keep their old values.
     */
    public void updateCategory(Category CategoryA, Category CategoryB) {
        CategoryA.setName(CategoryB.getName());
        CategoryA.setCount(CategoryB.getCount());

        for (int index = 0; index < CategoryA.getCategoryItem().size(); index ++) {
            Category _CategoryA = CategoryA.getCategoryItem().get(index);
            if (CategoryB.getCategoryItem().size() > index) {
                this.updateCategory(_CategoryA, CategoryB.getCategoryItem().get(index));
            }
        }
    }

    /*
     * to insert sub categories to category list when user expand this category.
     */
    public void insertCategories(List<Category> categoryList, int position) {
        // Each child goes right after the previous one: expanding position 2 with children x and y
        // puts x at 3 and y at 4. Grandchildren are not inserted.
        for (Category _Category : categoryList.get(position).getCategoryItem()) {
            categoryList.add(++position, _Category);
        }
    }

    /*
     * remove categories when user close sub categories
     */
    public void deleteCategories(List<Category> categoryList, Category category) {
        // Collapses every descendant and removes it from the flat list. Recursing through non-leaf
        // children removes a fully expanded subtree in one call.
        for (int i = 0; i < category.getCategoryItem().size(); i ++) {
            Category _category = category.getCategoryItem().get(i);
            _category.setIsExpanded(false);
            categoryList.remove(_category);
            if (!_category.getIsLeaf()) this.deleteCategories(categoryList, _category);
        }
    }

    /**
     * Clears the saved token and password, forgets which server defaults were applied, and turns
     * the four display toggles back on before showing the login screen.
     */
    public void logout(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(this.caldelia.getXML(), Context.MODE_PRIVATE);
        SharedPreferences.Editor     editor = sharedPreferences.edit();
        editor.putString("mobileToken", "");
        editor.putString("password", "");
        // Removing these markers lets the next successful relogin apply the server's disabled
        // display defaults again.
        editor.remove("defaultShowImagesEnable");
        editor.remove("defaultShowExcerptsEnable");
        editor.remove("defaultHighlightKeywordEnable");
        editor.remove("defaultGroupArticlesEnable");
        editor.putBoolean("show_images", true);
        editor.putBoolean("show_excerpts", true);
        editor.putBoolean("group_articles", true);
        editor.putBoolean("highlight_keywords", true);
        // commit writes synchronously, so the cleared token is stored before the login activity
        // starts.
        editor.commit();
        this.caldelia.setMobileToken("");

        // redirect to login activity, put two flags to intent which will clear stack then act as a brand
        // new activity.
        Intent intent = new Intent(context, LoginActivity.class);
        // The two flags start the login screen in a fresh task and discard the existing back
        // stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public void relogin(Context context) {
        if (context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(this.caldelia.getXML(), Context.MODE_PRIVATE);
            // The order must match the indices read in ReloginTask.doInBackground. The last slot
            // is cast to Activity there, so context must be an Activity.
            Object[] object = {
                    caldelia.getReloginURL(),
                    sharedPreferences.getString("groupId", ""),
                    sharedPreferences.getString("userId", ""),
                    sharedPreferences.getString("device_id", ""),
                    sharedPreferences.getString("mobileToken", ""),
                    context
            };
            new ReloginTask().execute(object);
        }
    }

    /**
     * to get locale for language.
     */
    public Locale getLocale(String language) {
        // Both English variants give ENGLISH. The two Chinese variants pick a country from
        // caldelia's area, 0 to 3. Any other language or area falls through to the device default.
        if (language.equals("en-zh") || language.equals("en-zh_CN")) {
            return Locale.ENGLISH;
        }
        else if (language.equals("zh-zh")) {
            switch (caldelia.getArea()) {
                case 0:
                    return new Locale("zh", "HK");
                case 1:
                    return new Locale("zh", "HK");
                case 2:
                    return new Locale("zh", "TW");
                case 3:
                    return new Locale("zh");
                default:
                    break;
            }
        }
        else if (language.equals("zh_CN-zh_CN")) {
            switch (caldelia.getArea()) {
                case 0:
                    return new Locale("zh", "MO");
                case 1:
                    return new Locale("zh", "MO");
                case 2:
                    return new Locale("zh", "SG");
                case 3:
                    return new Locale("zh", "CN");
                default:
                    break;
            }
        }

        return Locale.getDefault();
    }

    /**
     * initial Font size
     **/
    public float getFontSize(String fontSize) {
        // Returns a text scale multiplier of 0.9, 1 or 1.1; an unknown name gives 1.
        if (fontSize.equals("small"))
            return (float) 0.9;
        else if (fontSize.equals("medium"))
            return (float) 1;
        else if (fontSize.equals("large"))
            return (float) 1.1;

        return 1;
    }

    /**
     * switch language and reset font scale.
     */
    public void switchLanguageAndFontSize(Context context, Locale locale, float fontSize) {
        // Sets the locale and resets the font scale to 1 on the context's Resources, which affects
        // resources resolved from it afterwards.
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        config.locale = locale;
        config.fontScale = 1;
        resources.updateConfiguration(config, dm);
    }

    /**
     * Changes only the locale and leaves the font scale as it is.
     */
    public void switchLanguage(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        config.locale = locale;

        resources.updateConfiguration(config, dm);
    }

    /**
     * Resets the font scale to 1 without touching the locale.
     */
    public void switchFontSize(Context context, float fontSize) {
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        config.fontScale = 1;

        resources.updateConfiguration(config, dm);
    }

    /**
     * Keeps the id list in step with the selection flags. Selected documents are added once,
     * without duplicates, and unselected ones are removed. Ids of documents outside documentList
     * are left untouched.
     */
    public void updateSelected(List<String> selectedDocIds, DocumentList documentList) {
        for (Document document: documentList.getDocuments()) {
            if (document.getIsSelected()) {
                if (!selectedDocIds.contains(document.getDocId())) {
                    selectedDocIds.add(document.getDocId());
                }
            }
            else {
                selectedDocIds.remove(document.getDocId());
            }
        }
    }

    /**
     * Leaves edit mode, clears every document's selection flag and asks the adapter to redraw.
     */
    public void resetSelected(FolderListViewAdapter folderListViewAdapter, List<Document> documentList) {
        caldelia.setIsEdit(false);

        for (Document document: documentList) {
            document.setIsSelected(false);
        }

        folderListViewAdapter.notifyDataSetChanged();
    }

    /**
     * Reaches open fragments through their static instance fields and null-checks each one, so it
     * works whichever of these screens currently exist.
     */
    public void resetAllSelected() {
        caldelia.setIsEdit(false);

        if (MyFavouritesFragment.instance != null) {
            this.resetSelected(MyFavouritesFragment.instance.getAdapter(), MyFavouritesFragment.instance.getDocumentList().getDocuments());
        }
        if (FolderFragment.instance != null) {
            FragmentTabHost tabHost           = FolderFragment.instance.getTabHost();
            // The current tab's child fragment is looked up by the tab's tag; with no tab host it
            // stays null.
            FolderListsFragment tabHostFragment = tabHost == null ? null : (FolderListsFragment) FolderFragment.instance.getChildFragmentManager().findFragmentByTag(tabHost.getCurrentTabTag());

            if (tabHost != null) {
                // Tab bar visibility is restored from caldelia's tab flag.
                if (caldelia.getIsTabhost()) {
                    tabHost.getTabWidget().setVisibility(View.VISIBLE);
                }
                else {
                    tabHost.getTabWidget().setVisibility(View.GONE);
                }
            }
            if (tabHostFragment != null) {
                this.resetSelected(tabHostFragment.getAdapter(), tabHostFragment.getDocumentList().getDocuments());

                // re-add the search header
                View header = tabHostFragment.getHeader();
                // Only lists that offer a search feature while a search is active get the header
                // back.
                if (header != null && tabHostFragment.getDocumentList().getListingFeatureLists().contains("search") && caldelia.getIsSearch()) {
                    // Removing the header before adding it keeps exactly one copy on the list.
                    tabHostFragment.getListView().removeHeaderView(header);
                    tabHostFragment.getListView().addHeaderView(header);
                }
            }
        }
    }

    /*
     * updates my favorites, grouped articles, deleted articles and folder tabwidget
     */
    public void updateFragmentTitle(List<String> selectedArticles) {
        if (MyFavouritesFragment.instance != null) {
            MyFavouritesFragment.instance.updateTotal();
            MyFavouritesFragment.instance.updateNoArticles();
        }
        if (GroupedArticlesFragment.instance != null) {
            GroupedArticlesFragment.instance.updateTotal(selectedArticles.size());
            GroupedArticlesFragment.instance.updateNoArticles();
        }
        if (DeletedArticlesFragment.instance != null) {
            DeletedArticlesFragment.instance.updateTotal();
            DeletedArticlesFragment.instance.updateNoArticles();
        }
        if (FolderFragment.instance != null) {
            FolderFragment.instance.updateTabWidget(selectedArticles);
            FolderFragment.instance.updateNoArticles();
        }
    }

    public void updateDocumentSelected(FolderListsFragment folderListsFragment, DocumentList documentList) {
        if (folderListsFragment != null) {
            // Rebuilds the fragment's id list from scratch instead of merging, so it ends up
            // holding exactly the selected documents' ids.
            folderListsFragment.getDocIds().clear();
            for (Document document: documentList.getDocuments()) {
                if (document.getIsSelected()) {
                    folderListsFragment.getDocIds().add(document.getDocId());
                }
            }
        }
    }

    /**
     * Returns the class name of the top activity in the most recent task. A null context or a null
     * task list gives an empty string.
     */
    private String getTopActivityName(Context context) {
        if (context != null) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<RunningTaskInfo> runningTasks = activityManager.getRunningTasks(1);
            if (runningTasks != null) {
                return runningTasks.get(0).topActivity.getClassName();
            }
        }

        return "";
    }

    /**
     * Posts the stored credentials to the relogin URL off the main thread, then applies the reply
     * on the main thread.
     */
    class ReloginTask extends AsyncTask<Object, Integer, String> {
        /**
         * Set from the sixth parameter in doInBackground and read in onPostExecute.
         */
        private Activity activity;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Object... params) {
            // The parameter order is fixed by relogin.
            String baseUrl     = (String) params[0];
            String groupId     = (String) params[1];
            String userId      = (String) params[2];
            String deviceId    = (String) params[3];
            String mobileToken = (String) params[4];
            activity = (Activity) params[5];

            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("groupId", groupId);
                jsonObject.put("userId", userId);
                jsonObject.put("deviceId", deviceId);
                jsonObject.put("mobileToken", mobileToken);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            String url = baseUrl;
            StringBuilder builder = new StringBuilder();
            try {
                /* Establish httpPost connection */
                HttpPost httpPost = new HttpPost(url);
                httpPost.setHeader("Content-type", "application/json");
                StringEntity stringEntity = new StringEntity(jsonObject.toString(), "UTF-8");
                httpPost.setEntity(stringEntity);

                HttpClient httpClient   = new DefaultHttpClient();
                try {
                    HttpResponse response   = httpClient.execute(httpPost);
                    StatusLine   statusLine = response.getStatusLine();
                    int statusCode = statusLine.getStatusCode();

                    // Only a 200 reply is read; any other status, or an exception, leaves the
                    // builder empty or holding what was read so far.
                    if (statusCode == 200) {
                        HttpEntity       entity        = response.getEntity();
                        InputStream      inputStream   = entity.getContent();
                        BufferedReader   bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                        try {
                            String           line;
                            while ((line = bufferedReader.readLine()) != null) {
                                builder.append(line);
                            }
                        }
                        finally {
                            bufferedReader.close();
                        }
                    }
                }
                finally {
                    // Shutting the connection manager down releases the client's connections
                    // whether or not the request succeeded.
                    httpClient.getConnectionManager().shutdown();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            // An empty string reaches onPostExecute on failure. Parsing it there throws
            // JSONException, which is caught, so a failed request neither stores a token nor logs
            // out.
            return builder.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            try {
                SharedPreferences sharedPreferences = activity.getSharedPreferences(caldelia.getXML(), Context.MODE_PRIVATE);
                JSONObject mobileTokenObj = new JSONObject(result);
                String returnCode = mobileTokenObj.getString("returnCode");
                // Only this return code stores the new session; any other parsed code logs the
                // user out.
                if (returnCode.equals("50000")) {
                    String mobileToken = mobileTokenObj.isNull("mobileToken") ? "" : mobileTokenObj.getString("mobileToken");
                    String defaultLanguage = mobileTokenObj.isNull("defaultLanguage") ? "" : mobileTokenObj.getString("defaultLanguage");
                    String appIconsDownloadUrl = mobileTokenObj.isNull("appIconsDownloadUrl") ? "" : mobileTokenObj.getString("appIconsDownloadUrl");
                    String colorTone = mobileTokenObj.isNull("colorTone") ? "" : mobileTokenObj.getString("colorTone");
                    JSONArray colorTones = mobileTokenObj.isNull("colorTones") ? new JSONArray() : mobileTokenObj.getJSONArray("colorTones");
                    List<String> toneColorList = new ArrayList<>();
                    for (int i = 0; i < colorTones.length(); i ++) {
                        toneColorList.add(colorTones.getString(i));
                    }
                    String defaultDateRangePeriod = mobileTokenObj.isNull("defaultDateRangePeriod") ? "" : mobileTokenObj.getString("defaultDateRangePeriod");
                    String defaultMClipDateModeDateRangePeriod = mobileTokenObj.isNull("defaultMClipDateModeDateRangePeriod") ? "" : mobileTokenObj.getString("defaultMClipDateModeDateRangePeriod");
                    String defaultMClipDateRangePeriod = mobileTokenObj.isNull("defaultMClipDateRangePeriod") ? "" : mobileTokenObj.getString("defaultMClipDateRangePeriod");
                    String defaultPubType = mobileTokenObj.isNull("defaultPubType") ? "" : mobileTokenObj.getString("defaultPubType");
                    String defaultRegion = mobileTokenObj.isNull("defaultRegion") ? "" : mobileTokenObj.getString("defaultRegion");
                    String defaultMediaType = mobileTokenObj.isNull("defaultMediaType") ? "" : mobileTokenObj.getString("defaultMediaType");
                    String defaultSortOrder = mobileTokenObj.isNull("defaultSortOrder") ? "" : mobileTokenObj.getString("defaultSortOrder");
                    String savedHighlightEnable = mobileTokenObj.isNull("savedHighlightEnable") ? "" : mobileTokenObj.getString("savedHighlightEnable");
                    String helpNSupport = mobileTokenObj.isNull("helpNSupport") ? "" : mobileTokenObj.getString("helpNSupport");
                    String cloudEnable = mobileTokenObj.isNull("cloudEnable") ? "" : mobileTokenObj.getString("cloudEnable");
                    String frontPageEnable = mobileTokenObj.isNull("frontPageEnable") ? "" : mobileTokenObj.getString("frontPageEnable");
                    // optString gives an empty string for a missing key, so sharing is disabled
                    // only by an explicit 0.
                    caldelia.setSettingShareWhatsappDisable(mobileTokenObj.optString("shareWhatsappEnable").equals("0"));
                    caldelia.setSettingShareSMSDisable(mobileTokenObj.optString("shareSmsEnable").equals("0"));

                    SharedPreferences.Editor editor = sharedPreferences.edit();

                    // Each server-disabled toggle is applied only once. Its default marker is then
                    // set, so later relogins skip it until logout removes the marker.
                    if (!sharedPreferences.getBoolean("defaultShowImagesEnable", false) && mobileTokenObj.optString("showImagesEnable").equals("0")) {
                        caldelia.setShowImages(false);
                        editor.putBoolean("show_images", false);
                        editor.putBoolean("defaultShowImagesEnable", true);
                    }
                    if (!sharedPreferences.getBoolean("defaultShowExcerptsEnable", false) && mobileTokenObj.optString("showExcerptsEnable").equals("0")) {
                        caldelia.setShowExcerpt(false);
                        editor.putBoolean("show_excerpts", false);
                        editor.putBoolean("defaultShowExcerptsEnable", true);
                    }
                    if (!sharedPreferences.getBoolean("defaultGroupArticlesEnable", false) && mobileTokenObj.optString("groupArticlesEnable").equals("0")) {
                        caldelia.setGroupArticles(false);
                        editor.putBoolean("group_articles", false);
                        editor.putBoolean("defaultGroupArticlesEnable", true);
                    }
                    if (!sharedPreferences.getBoolean("defaultHighlightKeywordEnable", false) && mobileTokenObj.optString("highlightKeywordEnable").equals("0")) {
                        caldelia.setHighlightKeywords(false);
                        editor.putBoolean("highlight_keywords", false);
                        editor.putBoolean("defaultHighlightKeywordEnable", true);
                    }
                    // This commit writes the toggles; the same editor is then reused for a second
                    // batch of values.
                    editor.commit();

                    // The default publication type and region are stored as single-element sets.
                    Set<String> pubType = new TreeSet<>();
                    pubType.add(defaultPubType);
                    Set<String> region = new TreeSet<>();
                    region.add(defaultRegion);

                    editor.putString("mobileToken", mobileToken);
                    // Language, sorting and mobile-clip sorting are written only when empty, so
                    // existing values survive. The other defaults are overwritten on every
                    // relogin.
                    if (sharedPreferences.getString("language", "").isEmpty()) {
                        editor.putString("language", defaultLanguage);
                    }
                    editor.putString("date", defaultDateRangePeriod);
                    editor.putStringSet("media", pubType);
                    editor.putStringSet("region", region);
                    editor.putString("media_type", defaultMediaType);
                    if (sharedPreferences.getString("sorting", "").isEmpty()) {
                        editor.putString("sorting", defaultSortOrder);
                    }
                    // 初始化一个移动剪报的排序方式
                    if (sharedPreferences.getString("mclip_sorting", "").isEmpty()) {
                        editor.putString("mclip_sorting", defaultSortOrder);
                    }
                    editor.putString("save_as_highlight", savedHighlightEnable);
                    editor.putString("version", this.getAppIconsVersion(appIconsDownloadUrl));
                    editor.putString("help", helpNSupport);
                    editor.commit();

                    // reset caldelia
                    caldelia.setLanguage(sharedPreferences.getString("language", defaultLanguage));
                    caldelia.setMobileToken(mobileToken);
                    caldelia.setColorTone(colorTone);
                    caldelia.setColorTones(toneColorList);
                    caldelia.setMediaType(sharedPreferences.getString("media_type", defaultMediaType));
                    caldelia.setSortOrder(sharedPreferences.getString("sorting", defaultSortOrder));
                    // 初始化一個移動剪報的排序方式
                    caldelia.setMClipSortOrder(sharedPreferences.getString("mclip_sorting", defaultSortOrder));
                    caldelia.setSavedHighlightEnable(savedHighlightEnable);
                    caldelia.setCloudEnable(cloudEnable.equals("1"));
                    caldelia.setFrontPageEnable(frontPageEnable.equals("1"));

                    // Three highlight settings are built that differ only in their date range
                    // period: the default one, the mobile-clip date-mode one and the mobile-clip
                    // one.
                    Highlight highlight = new Highlight();
                    highlight.setLanguage(defaultLanguage);
                    highlight.setPubTypeSet(pubType);
                    highlight.setRegionTypeSet(region);
                    highlight.setDateRangePeriod(defaultDateRangePeriod);
                    highlight.setAuthor("");
                    highlight.setSavedHighlightId(sharedPreferences.getString("savedHighlightId", ""));
                    highlight.setKeyword("");
                    caldelia.setHighlight(highlight);

                    // 普通模式日期
                    Highlight normalHighlight = new Highlight();
                    normalHighlight.setLanguage(defaultLanguage);
                    normalHighlight.setPubTypeSet(pubType);
                    normalHighlight.setRegionTypeSet(region);
                    normalHighlight.setDateRangePeriod(defaultMClipDateModeDateRangePeriod);
                    normalHighlight.setAuthor("");
                    normalHighlight.setSavedHighlightId(sharedPreferences.getString("savedHighlightId", ""));
                    normalHighlight.setKeyword("");
                    caldelia.setMClipDateModeHighlight(normalHighlight);

                    // 拍摄模式日期
                    Highlight mClipHighlight = new Highlight();
                    mClipHighlight.setLanguage(defaultLanguage);
                    mClipHighlight.setPubTypeSet(pubType);
                    mClipHighlight.setRegionTypeSet(region);
                    mClipHighlight.setDateRangePeriod(defaultMClipDateRangePeriod);
                    mClipHighlight.setAuthor("");
                    mClipHighlight.setSavedHighlightId(sharedPreferences.getString("savedHighlightId", ""));
                    mClipHighlight.setKeyword("");
                    caldelia.setMClipHighlight(mClipHighlight);

                    String url = caldelia.getSetPushTokenURL();
                    String groupId = sharedPreferences.getString("groupId", "");
                    String userId = sharedPreferences.getString("userId", "");
                    String deviceId = sharedPreferences.getString("device_id", "");
                    String pushToken = sharedPreferences.getString("client_id", "");
                    // Push is always requested as enabled; quiet mode follows the saved preference
                    // as 1 or 0.
                    String pushEnable = "1";
                    String quietModeEnable = sharedPreferences.getBoolean("quiet_mode", false) ? "1" : "0";
                    String type = "getui";
                    // The order must match the indices read in SetPushTokenTask.doInBackground.
                    String[] params = {
                            url,
                            defaultLanguage,
                            groupId,
                            userId,
                            deviceId,
                            type,
                            pushToken,
                            pushEnable,
                            quietModeEnable,
                            mobileToken
                    };
                    // Push registration starts only after both preference commits above.
                    new SetPushTokenTask().execute(params);
                }
                else {
                    System.out.println(returnCode);
                    // The activity saved in doInBackground serves as the context for logout.
                    logout(this.activity);
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns the text after the last slash. Example: a/b/icons.zip gives icons.zip. A string
         * without a slash is returned whole, because lastIndexOf gives -1 and the substring then
         * starts at 0.
         */
        private String getAppIconsVersion(String appIconsDownloadUrl) {
            int slashPos = appIconsDownloadUrl.lastIndexOf("/");
            return appIconsDownloadUrl.substring(slashPos + 1);
        }
    }

    /**
     * Registers the push token with the server using the same JSON-over-POST pattern as
     * ReloginTask. The reply is only checked, and a non-success code is printed.
     */
    class SetPushTokenTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String baseUrl         = params[0];
            String language        = params[1];
            String groupId         = params[2];
            String userId          = params[3];
            String deviceId        = params[4];
            String deviceType      = params[5];
            String pushToken       = params[6];
            String notifyEnable    = params[7];
            String quietModeEnable = params[8];
            String mobileToken     = params[9];

            JSONObject jsonObject = new JSONObject();

            try {
                // The values come from the fixed parameter order built in
                // ReloginTask.onPostExecute.
                jsonObject.put("language", language);
                jsonObject.put("groupId", groupId);
                jsonObject.put("userId", userId);
                jsonObject.put("deviceId", deviceId);
                jsonObject.put("deviceType", deviceType);
                jsonObject.put("pushToken", pushToken);
                jsonObject.put("notifyEnable", notifyEnable);
                jsonObject.put("quietModeEnable", quietModeEnable);
                jsonObject.put("mobileToken", mobileToken);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            String url = baseUrl;
            StringBuilder builder = new StringBuilder();
            try {
                /** Establish httpPost connection **/
                HttpPost httpPost = new HttpPost(url);
                httpPost.setHeader("Content-type", "application/json");
                StringEntity stringEntity = new StringEntity(jsonObject.toString(), "UTF-8");
                httpPost.setEntity(stringEntity);

                HttpClient httpClient = new DefaultHttpClient();
                try {
                    HttpResponse response = httpClient.execute(httpPost);
                    StatusLine statusLine = response.getStatusLine();
                    int statusCode = statusLine.getStatusCode();

                    // As in ReloginTask, only a 200 reply fills the builder.
                    if (statusCode == 200) {
                        HttpEntity entity = response.getEntity();
                        InputStream inputStream = entity.getContent();
                        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                        try {
                            String line;
                            while ((line = bufferedReader.readLine()) != null) {
                                builder.append(line);
                            }
                        }
                        finally {
                            bufferedReader.close();
                        }
                    }
                }
                finally {
                    // The connection manager is shut down whether or not the request succeeded.
                    httpClient.getConnectionManager().shutdown();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return builder.toString();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // An empty result from a failed request throws here and is caught, so failures
                // pass silently.
                JSONObject jsonObject = new JSONObject(result);
                String returnCode = jsonObject.getString("returnCode");
                if (!returnCode.equals("50000")) {
                    System.out.println(returnCode);
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
