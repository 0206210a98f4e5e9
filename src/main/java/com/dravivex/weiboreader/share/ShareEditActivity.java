/*
 * Lets the user add a comment to an article passed in as the "article" intent extra, then posts it
 * as a Sina Weibo status through ShareUtil.shareToWeibo. onCreate fills in the title and the
 * optional image, and adds a TextWatcher that keeps a remaining-character counter up to date.
 * onOptionsItemSelected reads that counter back to block over-long posts, then builds the status
 * text from the comment, the displayed title, the share link and a fixed suffix. The Weibo
 * callbacks post a message to handler, which always closes the loading dialog opened before
 * sending and, on success only, reports the share to the server.
 */
package com.dravivex.weiboreader.share;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravivex.weiboreader.R;
import com.dravivex.weiboreader.base.BaseActivity;
import com.dravivex.weiboreader.common.HttpRequestHelper;
import com.dravivex.weiboreader.entity.Article;
import com.dravivex.weiboreader.util.AccessTokenKeeper;
import com.dravivex.weiboreader.util.Util;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

public class ShareEditActivity extends BaseActivity {
    private EditText et;
    private TextView tvWordsCnt;
    private TextView tvTitle;
    /**
     * Holds this activity so the anonymous listeners and the handler can use it for dialogs,
     * toasts and token lookup.
     */
    private Context context;
    private Dialog loadingDialog;
    private Article article;
    /**
     * Holds the last confirm dialog made by the clear button; each click replaces it with a new
     * one.
     */
    Dialog dialog=null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar bar = getActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setTitle(R.string.share);
        context=this;
        setContentView(R.layout.edit_share);
        loadingDialog = Util.createLoadingDialog(this,"正在发布..");
        // Every later step reads article, so the activity needs this extra to be present; without
        // it, setting the title fails.
        article= (Article) getIntent().getSerializableExtra("article");

        tvTitle= (TextView) findViewById(R.id.tv_title);
        // The bracketed title shown here is later copied as-is into the posted text, so changing
        // its format changes what gets published.
        tvTitle.setText("【" + article.getTitle() + "】");

        ImageView ivShare= (ImageView) findViewById(R.id.iv_share_img);
        // With no image URL the preview is hidden, and shareToWeibo also posts without a picture
        // in that case.
        if(TextUtils.isEmpty(article.getImageUrl())){
            ivShare.setVisibility(View.GONE);
        }else{
            ivShare.setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(article.getImageUrl(),ivShare);
        }
        et = (EditText) findViewById(R.id.et_comment);
        tvWordsCnt = (TextView) findViewById(R.id.tv_words_count);
        View btnCancelWords=findViewById(R.id.ib_cancel_words);
        btnCancelWords.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // The confirm dialog is offered only when there is text, so tapping clear on
                    // an empty field does nothing.
                    if(!TextUtils.isEmpty(et.getText().toString())){
                        dialog=Util.createConfrmDialog(context, getString(R.string.confirm_delete), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                et.setText("");
                            }
                        });
                        dialog.show();
                    }
            }
        });
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Remaining characters are 80 minus Util.charCount of the comment only; the title
                // and link are not counted. With 30 counted characters the counter shows 50 in
                // grey; with 80 it shows 0 and with 85 it shows -5, both in red, because grey
                // needs a value above 0.
                int cnt = (int) (80 - Util.charCount(et.getText().toString()));
                tvWordsCnt.setText(String.valueOf(cnt));
                tvWordsCnt.setTextColor(cnt > 0 ? 0xFFCFCFCF : 0xFFFF0000);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.share, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.action_menu_send:
                // The counter's text is the only length check: a negative value stops the send,
                // and result stays true so the menu event is still consumed.
                if(Integer.valueOf(tvWordsCnt.getText().toString())<0){
                    Toast.makeText(context, "字数超过限制!", Toast.LENGTH_SHORT).show();
                    break;
                }
                String content="";
                // An empty comment posts only title, link and suffix. Otherwise the comment comes
                // first, separated from the rest by "//".
                if(et.getText().toString().isEmpty()){
                    content = tvTitle.getText().toString()+article.getShareLink()+"分享自@易博阅读";
                }else{
                    content=et.getText().toString()+"//"+tvTitle.getText().toString()+article.getShareLink()+"分享自@易博阅读";
                }

                // Both callbacks go through handler, which dismisses this dialog whether the send
                // succeeds or fails.
                loadingDialog.show();
                ShareUtil.shareToWeibo(context,content,article.getImageUrl(),new RequestListener() {
                    @Override
                    public void onWeiboException(WeiboException e){
                        e.printStackTrace();
                        Toast.makeText(context,getString(R.string.send_failed), Toast.LENGTH_SHORT).show();
                        // Message 1 only dismisses the loading dialog; the activity stays open so
                        // the user can retry.
                        handler.sendEmptyMessage(1);
                    }
                    @Override
                    public void onComplete(String response) {
                        Toast.makeText(context,getString(R.string.send_success), Toast.LENGTH_SHORT).show();
                        handler.sendEmptyMessage(0);
                        // The activity closes right after the success message is queued; the
                        // handler still runs on the main looper and then reports the share.
                        finish();
                    }
                });
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }
    /**
     * Created as a field while the activity is built on the main thread, so handleMessage runs on
     * the UI thread whichever thread the Weibo callbacks use.
     */
    Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            loadingDialog.dismiss();
            // Message 0 means success: the saved token supplies the user id, and the share is
            // recorded for this article with the Sina Weibo target.
            if(msg.what==0){//分享成功增加文章分享数
                Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(context);
                HttpRequestHelper.getInstance(context).shareCount(accessToken.getUid(), article.getId(),ShareUtil.TARGET_SINAWEIBAO);
            }
        }
    };

}
