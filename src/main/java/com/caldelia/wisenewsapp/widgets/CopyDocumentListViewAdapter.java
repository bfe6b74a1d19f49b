/*
 * Supplies the rows of a folder picker, one per Category. Each row shows the folder name, greys it
 * if read-only, and indents it by its level. Non-leaf folders get an up/down arrow from their
 * expanded flag; writable leaf folders get a tick or an empty circle from their checked flag. The
 * adapter only reads these Category flags; something else must change them and then refresh the
 * list.
 */
package com.caldelia.wisenewsapp.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caldelia.wisenewsapp.R;
import com.caldelia.wisenewsapp.classes.Category;

import java.util.List;

/*
Select Folder to Copy to 的資料夾清單
功能
顯示各層資料夾，可展開/收合，並標示可選取(勾選)的資料夾。
*/

public class CopyDocumentListViewAdapter extends BaseAdapter {
    private Utilities utilities;
    private Context context;
    private LayoutInflater layoutInflater;  // 用來載入xml layout
    private List<Category> categories;
    /**
     * The padding values are converted from dp to pixels once, in the constructor, and reused for
     * every row.
     */
    private int top;
    private int bottom;
    private int left;
    private int right;

    public CopyDocumentListViewAdapter(Context context, List<Category> categories) {
        utilities = new Utilities(context);
        this.context = context;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.categories = categories;
        top = utilities.dp2px(context, 10);
        bottom = utilities.dp2px(context, 10);
        left = utilities.dp2px(context, 18);
        right = utilities.dp2px(context, 20);
    }

    @Override
    public int getCount() {
        // categories 是一個個折疊起來的文件夾
        return categories.size();
    }

    @Override
    public Object getItem(int i) {
        return categories.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolderCategory holder = new ViewHolderCategory();
        if (view == null) {
            // 由新畫面檔載入layout
            view = layoutInflater.inflate(R.layout.select_folder_listview_item, viewGroup, false);
        }
        final Category category = categories.get(i);
        // 取得元件
        holder.name = (TextView) view.findViewById(R.id.name);
        holder.arrow = (ImageView) view.findViewById(R.id.arrow);
        holder.check = (ImageView) view.findViewById(R.id.check);
        // 取得資料
        holder.name.setText(category.getName());

        holder.name.setTextColor(context.getResources().getColor(
                category.getReadOnly().equals("1") ? R.color.light_grey : R.color.black));
        // The arrow is cleared first because a recycled row may still show the arrow of a folder
        // row it was used for before.
        holder.arrow.setImageResource(0);
        holder.check.setImageResource(category.getIsChecked() ? R.drawable.filters_tick_active
                : R.drawable.filters_circle_inactive);
        // The tick is shown only for leaves whose readOnly is "0". INVISIBLE, not GONE, keeps the
        // space so the names stay aligned.
        holder.check.setVisibility(category.getIsLeaf() && category.getReadOnly().equals("0") ?
                View.VISIBLE : View.INVISIBLE);
        // 形塑(樣式)，依層級縮排
        view.setPadding(utilities.dp2px(context, 40) + left *(category.getLevel()-1), top, right, bottom);
        // The left padding set just above is 40dp plus 18dp per level past the first; for example,
        // level 1 gives 40dp and level 3 gives 40 + 2*18 = 76dp.
        if (!category.getIsLeaf()) {
            holder.arrow.setImageResource(category.getIsExpanded() ? R.drawable.menu_up
                    : R.drawable.menu_down);
        }
        else if (i > 0) {
            // 與上一個資料夾同名的子項目顯示為「全部」
            if (category.getName().equals(categories.get(i-1).getName())) {
                // Only the row directly above is compared; the first row (i == 0) always keeps its
                // own name.
                holder.name.setText(context.getString(R.string.all));
            }
        }

        view.setTag(holder);
        return view;
    }

    private class ViewHolderCategory {
        private TextView name;
        private ImageView arrow;
        private ImageView check;
    }
}
