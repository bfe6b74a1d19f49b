/*
 * Shows one social post in a WebView under a header with its date, sentiment, media source and
 * author, highlighted keywords, its place in the list, and a share button. onCreate looks the post
 * up by id in the listing fragment's adapter, so the listing must be set beforehand and must still
 * hold that id. onViewCreated fills the header through the init methods. It then either restores
 * the WebView's saved state or loads the post's URL. The pause, resume and destroy callbacks carry
 * the fragment's lifecycle over to the WebView.
 */
package com.caldelia.wisenewsapp.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.caldelia.wisenewsapp.R;
import com.caldelia.wisenewsapp.Caldelia;
import com.caldelia.wisenewsapp.classes.SNSLitePost;
import com.caldelia.wisenewsapp.widgets.SNSLiteShareHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class SNSLitePostDetailFragment extends Fragment {

  /**
   * This key serves both the arguments and the saved state.
   */
  private static final String EXTRA_id = "_extra.SNSLitePostDetailFragment.id";
  private WebView webView;
  private TextView tvRefresh;
  private TextView tvDate;
  private ImageView imgSentiment;
  private TextView tvSentiment;
  private TextView tvWebLabel;
  private ImageButton webShare;
  private ImageView imgMedia;
  private TextView tvMedia;
  private TextView tvLabel;
  private ProgressBar progressBar;

  private String id;
  /**
   * Every init method, the URL load and share read this post.
   */
  private SNSLitePost post;
  private SNSLitePostListingFragment listingFragment;

  /**
   * As with the container, the listing fragment is not part of the arguments and must be set
   * before onCreate runs; a recreated container restores none of its pages.
   */
  public static SNSLitePostDetailFragment newInstance(SNSLitePostListingFragment listingFragment, String id) {
    SNSLitePostDetailFragment fragment = new SNSLitePostDetailFragment();

    Bundle bundle = new Bundle();
    bundle.putString(EXTRA_id, id);
    fragment.setArguments(bundle);
    fragment.setListingFragment(listingFragment);

    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (savedInstanceState == null) {
      // Saved state wins over the arguments, matching onSaveInstanceState below.
      id = getArguments().getString(EXTRA_id);
    } else {
      id = savedInstanceState.getString(EXTRA_id);
    }

    post = listingFragment.getAdapter().getPostById(id);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_sns_lite_post_detail, container, false);

    webView = (WebView) view.findViewById(R.id.webview);
    tvRefresh = (TextView) view.findViewById(R.id.refresh);
    tvDate = (TextView) view.findViewById(R.id.web_date);
    imgSentiment = (ImageView) view.findViewById(R.id.img_sentiment);
    tvSentiment = (TextView) view.findViewById(R.id.tv_sentiment);
    tvWebLabel = (TextView) view.findViewById(R.id.web_label);
    // No star on this screen.
    view.findViewById(R.id.web_star).setVisibility(View.GONE);
    webShare = (ImageButton) view.findViewById(R.id.web_share);
    imgMedia = (ImageView) view.findViewById(R.id.img_mediaIcon);
    tvMedia = (TextView) view.findViewById(R.id.tv_media);
    tvLabel = (TextView) view.findViewById(R.id.tv_label);
    progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
    return view;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    initWebView();
    initRefreshView();
    initDate();
    initSentiment();
    initMedia();
    initLabel();

    // Restoring brings back the WebView's own history and page instead of reloading the post's
    // URL.
    if (savedInstanceState != null) {
      webView.restoreState(savedInstanceState);
    } else {
      webView.loadUrl(post.getUrl());
    }

    webShare.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The helper takes a list, so the post is wrapped in a one-element list built with an
        // instance initializer.
        new SNSLiteShareHelper(getActivity(), (Caldelia) getActivity().getApplication())
          .shareSNSLitePost(new ArrayList<SNSLitePost>() {
            {
              add(post);
            }
          });
      }
    });
  }

  private void initWebView() {
    webView.setWebViewClient(new WebViewClient() {

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Links open inside this same WebView; returning true tells the WebView that the load is
        // handled here.
        view.loadUrl(url);
        return true;
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        progressBar.setVisibility(View.VISIBLE);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // INVISIBLE keeps the bar's layout space, so the header does not shift between loads.
        progressBar.setVisibility(View.INVISIBLE);
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      }
    });

    // A cached copy is used whenever one exists, even a stale one; the network is used only when
    // no copy is cached.
    webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
    webView.getSettings().setBuiltInZoomControls(true);
    webView.getSettings().setSupportZoom(true);
    // Pinch zoom stays on, but the on-screen zoom buttons are hidden.
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
  }

  private void initRefreshView() {
    // The total is the larger of the listing's reported count and the rows loaded. At index 4 with
    // 120 reported and 20 loaded, the label reads "5/120". With 0 reported it reads "5/20".
    int totalCount = Math.max(listingFragment.getTotalPostCount(), listingFragment.getAdapter().getCount());
    int currentIndex = listingFragment.getAdapter().getPosition(id);

    // The index starts at 0, so adding 1 gives a count starting at 1 for display.
    tvRefresh.setText((currentIndex + 1) + "/" + totalCount);
    tvRefresh.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Tapping the counter reloads the current page.
        webView.reload();
      }
    });
  }

  private void initDate() {
    // SimpleDateFormat.parse(String) reads only the leading yyyy-MM-dd part and ignores the rest,
    // so a longer time string shows just its date. If parsing fails, the label keeps its layout
    // text.
    SimpleDateFormat spf = new SimpleDateFormat("yyyy-MM-dd");
    try {
      tvDate.setText(spf.format(spf.parse(post.getPreciseTime())));
    } catch (ParseException e) {
      e.printStackTrace();
    }
  }

  private void initSentiment() {
    switch (post.getSentiment()) {
      // Positive and negative posts show their score; neutral posts hide it.
      case POSITIVE:
        imgSentiment.setImageResource(R.drawable.detail_postitive);
        tvSentiment.setVisibility(View.VISIBLE);
        tvSentiment.setText(post.getScore());
        break;
      case NEUTRAL:
        imgSentiment.setImageResource(R.drawable.detail_neutral);
        tvSentiment.setVisibility(View.GONE);
        break;
      case NEGATIVE:
        imgSentiment.setImageResource(R.drawable.detail_negative);
        tvSentiment.setVisibility(View.VISIBLE);
        tvSentiment.setText(post.getScore());
        break;
    }
  }

  private void initMedia() {
    // Named platforms show a fixed name. Blog, forum and any other media show the post's source
    // name, and resource 0 clears the icon for unlisted media.
    switch (post.getMedia()) {
      case INSTAGRAM:
        imgMedia.setImageResource(R.drawable.ic_ig_blue);
        tvMedia.setText(R.string.instagram);
        break;
      case WECHAT:
        imgMedia.setImageResource(R.drawable.ic_wechat_green);
        tvMedia.setText(R.string.wechat);
        break;
      case BLOG:
        imgMedia.setImageResource(R.drawable.ic_blog_grey);
        tvMedia.setText(post.getSourceName());
        break;
      case FORUM:
        imgMedia.setImageResource(R.drawable.ic_forum_grey);
        tvMedia.setText(post.getSourceName());
        break;
      case FACEBOOK:
        imgMedia.setImageResource(R.drawable.ic_facebook_blue);
        tvMedia.setText(R.string.facebook);
        break;
      case SINA_WEIBO:
        imgMedia.setImageResource(R.drawable.ic_weibo_red);
        tvMedia.setText(R.string.weibo);
        break;
      default:
        imgMedia.setImageResource(0);
        tvMedia.setText(post.getSourceName());
        break;
    }

    // Adds the author after two spaces to whichever name was chosen above.
    tvMedia.setText(tvMedia.getText() + "  " + post.getAuthor());
  }

  private void initLabel() {
    // A null or empty keyword string hides the label.
    if (post.getHigKeywords() != null && !post.getHigKeywords().isEmpty()) {
      tvLabel.setVisibility(View.VISIBLE);
      tvLabel.setText(post.getHigKeywords());
    } else {
      tvLabel.setVisibility(View.GONE);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Stores the WebView's history in the same bundle that onViewCreated restores from.
    webView.saveState(outState);
    outState.putString(EXTRA_id, id);
  }

  @Override
  public void onPause() {
    super.onPause();
    webView.onPause();
    // pauseTimers acts on every WebView in the process, so pausing any page pauses them all until
    // resumeTimers runs.
    webView.pauseTimers();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Guarded because onDestroy clears the field.
    if (webView != null) {
      webView.resumeTimers();
      webView.onResume();
    }
  }

  @Override
  public void onDestroy() {
    if (webView != null) {
      // Releases the WebView; setting the field to null makes the later guards skip it.
      webView.destroy();
      webView = null;
    }
    super.onDestroy();
  }

  /**
   * Returns this so the call can be chained.
   */
  public SNSLitePostDetailFragment setListingFragment(SNSLitePostListingFragment listingFragment) {
    this.listingFragment = listingFragment;
    return this;
  }

}
