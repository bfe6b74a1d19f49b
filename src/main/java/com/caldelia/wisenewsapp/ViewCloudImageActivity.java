package com.caldelia.wisenewsapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.caldelia.wisenewsapp.classes.CustomImage;
import com.caldelia.wisenewsapp.widgets.CloudImageAdapter;

import java.util.ArrayList;

/**
 * Pages through a document's cloud images with the caption of the current one. The edit action
 * returns RESULT_OK, on which MainActivity opens the editor for the same document.
 */
public class ViewCloudImageActivity extends AppCompatActivity {

    private ArrayList<CustomImage> customImages;
    private TextView caption;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_cloud_image);
        customImages = getIntent().getParcelableArrayListExtra("customImages");
        caption = (TextView) findViewById(R.id.caption);
        ViewPager viewPager = (ViewPager) findViewById(R.id.photo_viewpager);
        viewPager.setAdapter(new CloudImageAdapter(this, getIntent().getStringExtra("docId"), customImages));
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {

                showPage(position);
            }
        });
        int position = getIntent().getIntExtra("position", 0);
        viewPager.setCurrentItem(position);
        showPage(position);
    }

    private void showPage(int position) {

        getSupportActionBar().setTitle((position + 1) + " / " + customImages.size());
        caption.setText(customImages.get(position).getCaption());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        menu.add(Menu.NONE, R.id.edit, Menu.NONE, R.string.edit_images).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.edit) {
            setResult(RESULT_OK, new Intent());
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void hideCaption() {

        caption.setVisibility(View.GONE);
    }

    public void showCaption() {

        caption.setVisibility(View.VISIBLE);
    }
}
