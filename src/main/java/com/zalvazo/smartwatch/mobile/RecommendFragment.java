/*
 * Shares the text typed in an EditText to one of four social platforms through ShareSDK, with one
 * button per platform, and also to Sina Weibo from an options-menu item with id 3. Each share
 * registers this fragment as the platform's action listener. The listener methods keep only
 * share-action events and forward them as message codes through ShareSDK's UIHandler.
 * handleMessage, invoked with this fragment as the callback, turns each code into a toast, so the
 * listener methods and the handler must agree on those codes.
 */
package com.zalvazo.smartwatch.mobile;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.utils.UIHandler;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.HashMap;

public class RecommendFragment extends CustomFragment implements View.OnClickListener,PlatformActionListener, Handler.Callback{

    /**
     * Options-menu item id that triggers the Sina Weibo share; it is unrelated to the message
     * codes, even though MSG_AUTH_CANCEL has the same value.
     */
    private final static int MENU_TIME = 3;
    private View view;
    private EditText mRecommendEt;
    private ImageButton mRecommentSinaWeibo, mRecommentWeiXin, mRecommentTencentWeibo, mRecommentTencentQq;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.recommend_layout, null);
        mRecommendEt = (EditText)view.findViewById(R.id.recommend_et);
        mRecommentSinaWeibo = (ImageButton)view.findViewById(R.id.recommend_sina_weibo);
        mRecommentSinaWeibo.setOnClickListener(this);
        mRecommentWeiXin = (ImageButton)view.findViewById(R.id.recommend_tencent_weixin);
        mRecommentWeiXin.setOnClickListener(this);
        mRecommentTencentWeibo = (ImageButton)view.findViewById(R.id.recommend_tencent_weibo);
        mRecommentTencentWeibo.setOnClickListener(this);
        mRecommentTencentQq = (ImageButton)view.findViewById(R.id.recommend_tencent_qq);
        mRecommentTencentQq.setOnClickListener(this);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Acts only on item id 3; every item, handled or not, still goes on to the superclass.
        switch (item.getItemId()) {
            case MENU_TIME:
                // Same share as the Sina Weibo button; the text is read when the item is selected,
                // so an empty field shares empty text.
                Platform.ShareParams sp = new SinaWeibo.ShareParams();
                sp.text = mRecommendEt.getText().toString();
                Platform weibo = ShareSDK.getPlatform(hostActivity, SinaWeibo.NAME);
                weibo.setPlatformActionListener(this);
                weibo.share(sp);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.recommend);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Each case builds the target platform's own ShareParams, copies the current text,
        // attaches this listener and starts the share; the results come back through onComplete,
        // onCancel and onError.
        switch (v.getId()) {
            case R.id.recommend_sina_weibo:
                Platform.ShareParams sp = new SinaWeibo.ShareParams();
                sp.text = mRecommendEt.getText().toString();
                Platform weibo = ShareSDK.getPlatform(hostActivity, SinaWeibo.NAME);
                weibo.setPlatformActionListener(this);
                weibo.share(sp);
                break;

            case R.id.recommend_tencent_weixin:
                // WeChat Moments also needs a title and an explicit text share type, and this
                // platform is looked up by its literal name.
                WechatMoments.ShareParams wechatMoments = new WechatMoments.ShareParams();
                wechatMoments.title = hostActivity.getResources().getString(R.string.recommend_weixin_title);
                wechatMoments.text =  mRecommendEt.getText().toString();
                wechatMoments.shareType = Platform.SHARE_TEXT;
                Platform weixin = ShareSDK.getPlatform(hostActivity, "WechatMoments");
                weixin.setPlatformActionListener(this);
                weixin.share(wechatMoments);
                break;

            case R.id.recommend_tencent_weibo:
                Platform.ShareParams tencentsp = new TencentWeibo.ShareParams();
                tencentsp.text = mRecommendEt.getText().toString();
                Platform tencentweibo = ShareSDK.getPlatform(hostActivity, TencentWeibo.NAME);
                tencentweibo.setPlatformActionListener(this);
                tencentweibo.share(tencentsp);
                break;
            case R.id.recommend_tencent_qq:
                // QZone shares carry a title, a site name and two links in addition to the text.
                Platform.ShareParams qzoneParams = new QZone.ShareParams();
                qzoneParams.text = mRecommendEt.getText().toString();
                qzoneParams.setTitle("Vigor智能手环");
                qzoneParams.setTitleUrl("http://www.vendor.example");
                qzoneParams.setSite("Vigor智能手环");
                qzoneParams.setSiteUrl("http://www.vendor.example/Wrist/mobile/download.htm");
                Platform qzone = ShareSDK.getPlatform(hostActivity, QZone.NAME);
                qzone.setPlatformActionListener(this);
                qzone.share(qzoneParams);
                break;
        }
    }

    /**
     * Message codes passed through UIHandler to handleMessage; they only need to differ from one
     * another.
     */
    private final static int MSG_AUTH_CANCEL = 3;
    private final static int MSG_AUTH_ERROR = 4;
    private final static int MSG_AUTH_COMPLETE = 5;
    // action 9 is the share action reported by ShareSDK
    public void onCancel(Platform platform, int action) {
        if (action == 9) {
            UIHandler.sendEmptyMessage(MSG_AUTH_CANCEL, this);
        }
    }

    /**
     * res is ignored; a successful share only produces a toast.
     */
    public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
        if (action == 9) {
            UIHandler.sendEmptyMessage(MSG_AUTH_COMPLETE, this);
        }
    }

    public void onError(Platform platform, int action, Throwable t) {
        if (action == 9) {
            // The Throwable travels in msg.obj so that handleMessage can pick the toast by its
            // class.
            Message msg = new Message();
            msg.what = MSG_AUTH_ERROR;
            msg.obj = t;
            UIHandler.sendMessage(msg, this);
        }
        // Printed for every action, not only for shares.
        t.printStackTrace();
    }

    /**
     * Receives the codes sent from the listener methods; each known code maps to one toast, and
     * unknown codes do nothing.
     */
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_AUTH_CANCEL: {
                Toast.makeText(hostActivity, R.string.auth_cancel, Toast.LENGTH_SHORT).show();
            }
            break;
            case MSG_AUTH_ERROR: {
                // Matches by simple class name, so both WeChat client exceptions give the same
                // unavailable message; any other error gets the generic auth_error text.
                if ("WechatClientNotExistException".equals(msg.obj.getClass().getSimpleName())) {
                    Toast.makeText(hostActivity, R.string.wechat_client_inavailable, Toast.LENGTH_SHORT).show();
                } else if ("WechatTimelineNotSupportedException".equals(msg.obj.getClass().getSimpleName())) {
                    Toast.makeText(hostActivity, R.string.wechat_client_inavailable, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(hostActivity, R.string.auth_error, Toast.LENGTH_SHORT).show();
                }
            }
            break;
            case MSG_AUTH_COMPLETE: {
                Toast.makeText(hostActivity, R.string.recommend_success, Toast.LENGTH_SHORT).show();
            }
            break;
        }
        return false;
    }
}
