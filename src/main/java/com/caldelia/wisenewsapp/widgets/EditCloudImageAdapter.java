/*
 * Backs a list where the user edits images and their captions. Each row loads its image with
 * Picasso, from a URL if uploaded or from a local file if not, shrunk to fit within 2048x2048
 * pixels. The caption is capped at 240 units by getBig5ByteSize. Not-yet-uploaded images offer a
 * crop button; every image can be deleted. addItemArray puts new images into both customImages and
 * waitingUploadImages. Deleting a local image removes it from both lists; deleting an uploaded
 * one, after confirmation, records its id in removeCustomImageIds for the caller. changeUrlForItem
 * swaps in a cropped image's URL and redraws.
 */
package com.caldelia.wisenewsapp.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;
import com.caldelia.wisenewsapp.CropImageActivity;
import com.caldelia.wisenewsapp.EditCloudImageActivity;
import com.caldelia.wisenewsapp.R;
import com.caldelia.wisenewsapp.classes.CustomImage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
Edit Cloud Image
功能
編修圖片(Image)與說明文字(Caption)，
可裁切尚未上傳的圖片，或刪除圖片。
*/

public class EditCloudImageAdapter extends BaseAdapter {
    /**
     * Measured in getBig5ByteSize units, not characters: 240 one-byte characters fit, but so do
     * only 120 multibyte ones.
     */
    private final int CAPTION_LIMIT = 240;
    private Context context;
    private LayoutInflater layoutInflater;
    private List<CustomImage> customImages;
    /**
     * Holds the same CustomImage objects that addItemArray adds to customImages, so the delete
     * handler can find them by URL.
     */
    public List<CustomImage> waitingUploadImages;
    private List<String> removeCustomImageIds;
    /**
     * Holds one watcher per row position, created the first time that position is bound and reused
     * on later binds.
     */
    private ArrayList<TextWatcher> watcherArrayList;
    /**
     * Maps each watcher to the EditText it was last attached to, so a watcher writes back into the
     * current view after rows are recycled.
     */
    private Map<TextWatcher, EditText> watcherEditTexts;
    private Transformation transformation;
    /**
     * One Toast is kept and reused, so repeated over-limit edits show a single message instead of
     * queueing many.
     */
    private Toast toast;

    // Adapter的建構函式
    public EditCloudImageAdapter(Context context, List<CustomImage> customImages) {
        this.context = context;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.customImages = customImages;
        waitingUploadImages = new ArrayList<CustomImage>();
        removeCustomImageIds = new ArrayList<String>();
        watcherArrayList = new ArrayList<>();
        watcherEditTexts = new HashMap<>();

        transformation = new Transformation() {
            private int maxWidth = 2048;
            private int maxHeight = 2048;

            @Override //計算圖片縮放
            public Bitmap transform(Bitmap source) {
                // An image within both limits is returned unchanged, so only oversized images are
                // rescaled.
                if (source.getHeight() <= maxHeight && source.getWidth() <= maxWidth)
                    return source;
                int newHeight;
                int newWidth;
                if (source.getWidth() > source.getHeight()) {
                    // Keeps the aspect ratio: a 4000x3000 image becomes 2048x1536. A 3000x4000 or
                    // square image takes the else branch, capping the height at 2048.
                    newHeight = (int) (maxWidth * ((double) source.getHeight() / source.getWidth()));
                    newWidth = maxWidth;
                } else {
                    newHeight = maxHeight;
                    newWidth = (int) (maxHeight * ((double) source.getWidth() / source.getHeight()));
                }
                Bitmap b =  Bitmap.createScaledBitmap(source,newWidth, newHeight,  false);
                // createScaledBitmap can return the same instance, so the source is recycled only
                // when a new bitmap was made.
                if (b != source) {
                    source.recycle();
                }
                return b;
            }

            @Override
            public String key() {
                // Picasso uses this key to tell the cached results of this transformation apart;
                // here it is "2048x2048".
                return maxWidth + "x" + maxHeight;
            }
        };
    }

    @Override
    public int getCount() {
        return customImages.size();
    }

    // 取得在 position 位置的 Item 資料 (顯示內容)
    @Override
    public Object getItem(int position) {
        return customImages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    // 取得 position 位置的 Item 項目元件
    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        if (view == null) {
            view = layoutInflater.inflate(R.layout.edit_cloud_image_item, parent, false);
        }
                                //定義位址路徑是對應到xml檔其中的元件命名
        final ImageView imageview = (ImageView) view.findViewById(R.id.imageview);
        final EditText edittext = (EditText) view.findViewById(R.id.edittext);
        ImageButton crop = (ImageButton) view.findViewById(R.id.crop);
        ImageButton delete = (ImageButton) view.findViewById(R.id.delete);

        crop.setColorFilter(context.getResources().getColor(R.color.light_blue), PorterDuff.Mode.SRC_ATOP);
        delete.setColorFilter(context.getResources().getColor(R.color.light_blue), PorterDuff.Mode.SRC_ATOP);

        // 取得圖片並顯示

        if (customImages.get(position).getIsUploaded()) { // true 已經上傳(有url)
            // 會自動使用記憶體快取
            Picasso.get().load(customImages.get(position).getUrl()).transform(transformation).into(imageview);
        } else {
            // NO_CACHE skips Picasso's memory cache, so the local file is read from disk on each
            // bind rather than served as an earlier cached bitmap.
            Picasso.get().load(new File(customImages.get(position).getUrl())).
                    memoryPolicy(MemoryPolicy.NO_CACHE).transform(transformation).into(imageview);
        }

        // 當Adapter更新時，會出現的就是這種情形--重疊效應
        //必須先把舊的刪除再加上
        for(int i = 0 ;i < watcherArrayList.size();i++)
        {
            // Every known watcher is detached before setText below. Otherwise setting this row's
            // caption on a recycled EditText would fire a watcher bound to another position and
            // overwrite that image's caption.
            edittext.removeTextChangedListener(watcherArrayList.get(i));
        }

        // edittext裡面的說明文字，並先防呆。
        if (getBig5ByteSize(customImages.get(position).getCaption()) <= CAPTION_LIMIT) {
            edittext.setText(customImages.get(position).getCaption());
        } else {
            edittext.setText("");
        }
                                                    // IME = Input Method Editor（鍵盤事件）
        edittext.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // 按下完成時隱藏鍵盤
                    edittext.clearFocus();
                    InputMethodManager inputMethodManager =
                            (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(edittext.getWindowToken(), 0);
                }
                // Returns true for every editor action, so all of them are consumed here, not only
                // DONE.
                return true;
            }
        });

        // Watchers are stored by position, one per position; after a deletion the stored watcher
        // still holds its old position.
        if(position < watcherArrayList.size())
        {
            // 從watcherArrayList裡頭拿出
            watcherEditTexts.put(watcherArrayList.get(position), edittext);
            // The reused watcher is re-pointed at this row's EditText in the map before being
            // attached, so its checks and reverts act on the visible field.
            edittext.addTextChangedListener(watcherArrayList.get(position));
        }
        else
        {
            // 監聽文字變化
            // 在onTextChanged()呼叫checkCaptionInput()完成檢查
            TextWatcher textWatcher = new TextWatcher() {
                // Snapshot of the field's text before each change; checkCaptionInput restores it
                // if the change goes over the limit.
                String ori = "";

                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // 寫入ori(原始值)
                    ori = s.toString();
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Guards against positions that no longer exist after rows were deleted.
                    if(position < customImages.size())
                    {
                        // 儲存檢查後的說明文字
                        String text = checkCaptionInput(ori, s.toString(), watcherEditTexts.get(this), start);
                        // Stores either the new text or, when the change went over the limit, the
                        // previous text that checkCaptionInput restored.
                        customImages.get(position).setCaption(text);
                    }
                }
            };

            // 加進watcherArrayList裡頭
            watcherArrayList.add(textWatcher);
            // The watcher is registered in the map and then attached; each position gets a new
            // watcher only on its first bind.
            watcherEditTexts.put(textWatcher, edittext);
            // edittext元件加入監聽
            edittext.addTextChangedListener(textWatcher);
        }

        // Cropping is offered only for images not yet uploaded; uploaded rows hide the button but
        // keep its space.
        crop.setVisibility(customImages.get(position).getIsUploaded() ? View.INVISIBLE : View.VISIBLE);

        // 裁切圖片
        crop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // 1.建立新的Intent
                Intent intent1 = new Intent(context, CropImageActivity.class);

                // The image URL and row position are passed as extras. The context must be an
                // EditCloudImageActivity because of the cast below, and request code 2 identifies
                // this crop result there.
                intent1.putExtra("imageUrl", customImages.get(position).getUrl());
                // 2.傳遞參數(給新的activity接收)
                intent1.putExtra("position", position);
                // 開啟新的activity (要回傳值)
                ((EditCloudImageActivity)context).startActivityForResult(intent1, 2);
            }
        });

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                edittext.clearFocus();
                if(!customImages.get(position).getIsUploaded())
                {
                    // 尚未上傳的圖片直接刪除
                    // 從waitingUploadImages刪除，找對應的原圖url
                    CustomImage customImage = customImages.get(position);
                    // Matches by URL and removes only the first match from the pending-upload
                    // list.
                    for (int i = 0;i<waitingUploadImages.size();i++) {
                        String imageUrl = waitingUploadImages.get(i).getUrl();
                        if (imageUrl.equals(customImage.getUrl())) {
                            waitingUploadImages.remove(i);
                            break;
                        }
                    }
                    // 從customImages中刪除
                    customImages.remove(position);
                    // After removal, every later row moves up one position and is rebound, with
                    // its watcher taken from its new position.
                    notifyDataSetChanged();
                }
                else
                {
                    // 已上傳的圖片
                    // 刪除確認視窗
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(context.getString(R.string.remove));
                    builder.setMessage(context.getString(R.string.confirm_remove_image));
                    // An uploaded image is removed only after OK. Its id is queued in
                    // removeCustomImageIds, which the caller reads through
                    // getRemoveCustomImageIds.
                    builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // 把刪除的id加到removeCustomImageIds
                            removeCustomImageIds.add(customImages.get(position).getCustomImageId());
                            // 從customImages中刪除
                            customImages.remove(position);
                            // 刷新
                            notifyDataSetChanged();
                            dialogInterface.dismiss();
                        }
                    });
                    builder.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        });

        return view;
    }

    // 原始值，更新值, splitText = edittext, ofs = 游標位置
    // 超過CAPTION_LIMIT時還原成原始值
    private String checkCaptionInput(String ori, String s, EditText splitText, int ofs) {

        // The toast is created the first time it is needed and centred on screen.
        if (toast == null) {
            toast = Toast.makeText(context, context.getText(R.string.caption_too_much), Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
        }

        int index = 0;
        String str = "", split;
        boolean flag = false;
        // 逐字累計大小
        while (s.length() > 0) {
            flag = true;
            if ((index += getBig5ByteSize(s.substring(0, 1))) > CAPTION_LIMIT) {
                toast.show();
                // setText here fires the watcher again with the previous text. That text fits, so
                // the nested call accepts it without another revert.
                splitText.setText(ori);
                // Puts the cursor back where the rejected edit began; this is inside the restored
                // text because the edit started within it.
                splitText.setSelection(ofs);
                return ori;
            }
            str += s.charAt(0);
            s = s.substring(1);
        }
        // 輸入為空時回傳原始值
        if (flag) {
            return str;
        } else {
            return ori;
        }
    }

    // 計算文字大小 (多位元組字元算2，其他算1)
    private int getBig5ByteSize(String str) {
        // Null or empty input counts as 0, so a missing caption always passes the limit check.
        if (str == null || str == "" || str.length() < 1) return 0;
        int i = str.length();
        if (i == 1) {
            // One character counts 2 if it encodes to more than one byte in the platform default
            // charset, otherwise 1. For example, "a" counts 1, and "a中" totals 1 + 2 = 3.
            return (str.getBytes().length > 1) ? 2 : 1;
        } else {
            // Recurses one character at a time, so the recursion depth equals the string's length.
            return getBig5ByteSize(String.valueOf(str.charAt(0))) + getBig5ByteSize(str.substring(1));
        }
    }

    // 新增圖片
    public void addItemArray(ArrayList<String> imagesURL) {
        for (int i = 0; i < imagesURL.size(); i++) {
            // URL轉成model
            CustomImage customImage = new CustomImage(imagesURL.get(i), "", "", false);
            // 加入customImages
            customImages.add(customImage);

            // 加入waitingUploadImages
            waitingUploadImages.add(customImage);
        }
        // 通知要重加載
        notifyDataSetChanged();
    }

    // 裁切圖片的url異動
    public void changeUrlForItem(final int position, String url){
        // The position is not checked; it must still refer to the same row that was sent with the
        // crop request.
        customImages.get(position).setUrl(url);
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, not a copy, so it reflects removals made after this call.
     */
    public List<String> getRemoveCustomImageIds() {
        return removeCustomImageIds;
    }
}
