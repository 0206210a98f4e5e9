/*
 * Reports a broken link. It shows the URL from the "url" extra, loads feedback categories from the
 * server into a single-choice list, and on the send action submits the chosen category's value
 * together with the link. initMenu runs last in onCreate, after the adapter is attached, and its
 * response replaces the adapter's list; until then the list is empty. The inner adapter inflates
 * rows with the activity's context field, so onCreate must set that field before any row is drawn.
 */
package com.dravivex.weiboreader;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dravivex.weiboreader.common.HttpRequestHelper;
import com.dravivex.weiboreader.entity.LinkFeedbackMenu;
import com.dravivex.weiboreader.entity.Message;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ErrorLinkCommitActivity extends Activity {

    private ErrorLinkCommitAdapter mAdapter;
    private ArrayList<LinkFeedbackMenu> menus;
    private String errorLink;
    private Context context;
    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error_link_commit);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        context = this;
        errorLink = getIntent().getStringExtra("url");
        TextView tvErrorLink = (TextView) findViewById(R.id.tv_error_url);
        tvErrorLink.setText(errorLink);
        mListView = (ListView) findViewById(R.id.lv_error_link_commit);
        // Single-choice mode lets getCheckedItemPosition report the chosen row when the user
        // sends.
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mAdapter = new ErrorLinkCommitAdapter();
        mListView.setAdapter(mAdapter);
        initMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.feedback, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean onOptionsItemSelected = true;
        switch (item.getItemId()) {
            case R.id.action_menu_send:
                int position = mListView.getCheckedItemPosition();
                // INVALID_POSITION means no row is checked. A prompt toast is shown, nothing is
                // sent, and false is returned.
                if (position == ListView.INVALID_POSITION) {
                    onOptionsItemSelected = false;
                    Toast.makeText(context, "请选择链接错误类型", Toast.LENGTH_SHORT).show();
                } else {
                    LinkFeedbackMenu link = (LinkFeedbackMenu) mAdapter.getItem(position);
                    // Sends the link with the chosen category's value. On success the body is
                    // parsed as JSON into Message, its text is toasted and the screen finishes. If
                    // parsing fails, the stack trace is printed and the screen stays open.
                    HttpRequestHelper.getInstance(context).reportLinkError(errorLink, link.getValue(), new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                            try {
                                Message msg = new Message(new JSONObject(new String(responseBody)));
                                Toast.makeText(context, msg.getMsg(), Toast.LENGTH_SHORT).show();
                                finish();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                        }
                    });
                }
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                onOptionsItemSelected = super.onOptionsItemSelected(item);
                break;
        }
        return onOptionsItemSelected;
    }

    /**
     * Adapter backed by a plain list, starting empty so getCount is 0 before the server replies.
     * refresh swaps in the given list reference and redraws. Item ids are the positions
     * themselves.
     */
    public class ErrorLinkCommitAdapter extends BaseAdapter {

        ArrayList<LinkFeedbackMenu> list = new ArrayList<LinkFeedbackMenu>();

        public void refresh(ArrayList<LinkFeedbackMenu> menus) {
            list = menus;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Rows are recycled: a new view stores its CheckedTextView in a Holder tag, and a
            // reused view reads it back instead of searching again.
            Holder holder;
            if (view == null) {
                holder = new Holder();
                view = LayoutInflater.from(context).inflate(R.layout.checked_single_item, null);
                holder.item = (CheckedTextView) view.findViewById(R.id.cb_item);

                view.setTag(holder);
            } else {
                holder = (Holder) view.getTag();
            }
            LinkFeedbackMenu bean = list.get(i);
            holder.item.setText(bean.getDescription());

            return view;
        }


        class Holder {
            public CheckedTextView item;
        }
    }

    private void initMenu() {
        HttpRequestHelper.getInstance(this).getLinkFeedbackMenu(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The response body is parsed into menus, which is kept on the activity and handed
                // to the adapter. The adapter's list is then the same object as menus.
                menus = LinkFeedbackMenu.getMenus(new String(responseBody));
                mAdapter.refresh(menus);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

}
