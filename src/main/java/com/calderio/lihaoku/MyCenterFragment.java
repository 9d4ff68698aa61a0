/*
 * Shows the signed-in user's account summary and sends taps on its rows to web pages or to an
 * avatar-change flow. Each time the fragment becomes visible, a missing session id is reported to
 * the tab listener with 0; otherwise initData posts the session id and showUserInfo fills the
 * text, order badges and avatar from the parsed map, also saving several values through
 * PrefsUtils. onClick dispatches on view id, mostly to openWebView, while the avatar goes through
 * a chooser dialog, then the camera or gallery, then ClipImageActivity, with results returned
 * through onActivityResult by request code. State shared across calls includes the static
 * SessionConfig.sessionId, imageUri (set before the camera starts and read when its result
 * arrives) and avatarBitmap, which onDestroy recycles.
 */
package com.calderio.lihaoku;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calderio.lihaoku.base.BaseFragment;
import com.calderio.lihaoku.base.SessionConfig;
import com.calderio.lihaoku.base.StatusListener;
import com.calderio.lihaoku.util.NetworkUtils;
import com.calderio.lihaoku.response.UserProfileParser;
import com.calderio.lihaoku.view.UnConnectView;
import com.calderio.mkh.addtouxiang.ClipImageActivity;
import com.calderio.mkh.common.BitmapLoader;
import com.calderio.mkh.common.BitmapUtils;
import com.calderio.mkh.common.CircleImageView;
import com.calderio.mkh.common.PrefsUtils;
import com.calderio.mkh.common.RequestTask;

import java.util.HashMap;
import java.util.Map;

public class MyCenterFragment extends BaseFragment implements View.OnClickListener{

    private Button settingButton;
    private CircleImageView avatarImage;
    private TextView nameText;
    private TextView identityText;
    private TextView orderText;
    private TextView collectionText;
    private TextView evaluateText;
    private TextView balanceText;
    private TextView redPacketText;
    private TextView pointText;
    private LinearLayout orderLayout;
    private LinearLayout collectionLayout;
    private LinearLayout evaluateLayout;
    private LinearLayout balanceLayout;
    private LinearLayout redPacketLayout;
    private LinearLayout pointLayout;
    private LinearLayout photoLayout;
    private LinearLayout voiceLayout;
    private LinearLayout videoLayout;
    private LinearLayout arLayout;
    private TextView moreWalletText;
    private TextView moreOrderText;
    private TextView paymentCountText;
    private TextView originalityCountText;
    private TextView cardCountText;
    private TextView deliveryCountText;
    private TextView receiveCountText;
    private TextView evaluateCountText;
    private RelativeLayout paymentLayout;
    private RelativeLayout originalityLayout;
    private RelativeLayout cardLayout;
    private RelativeLayout deliveryLayout;
    private RelativeLayout receiveLayout;
    private RelativeLayout orderEvaluateLayout;
    private RelativeLayout redPacketsLayout;
    private RelativeLayout evaluatesLayout;
    private RelativeLayout collectionsLayout;
    private RelativeLayout addressLayout;
    private RelativeLayout messageLayout;
    private RelativeLayout logoutLayout;
    private UnConnectView loadingView;

    /**
     * Reused for every request; initData clears it first, so sessionid is the only parameter sent.
     */
    private Map<String, String> requestParams = new HashMap<>();
    /**
     * Map parsed from the last account response; initData treats null or empty as an expired
     * session, and showUserInfo reads its keys with fixed casts.
     */
    private Map<String, Object> userInfo;
    /**
     * Bitmap most recently returned directly by BitmapLoader for the avatar; onDestroy recycles it
     * and clears the reference.
     */
    private Bitmap avatarBitmap;
    /**
     * Optional; when it is null and no session exists, onVisible does nothing at all.
     */
    private StatusListener tabSwitchListener;

    /**
     * Request codes for the three startActivityForResult calls; TAKE_PHOTO and PICK_PHOTO both
     * lead to cropping, and IMAGE_COMPLETE carries the cropped result back.
     */
    private static final int TAKE_PHOTO = 0; // 拍照
    private static final int PICK_PHOTO = 1; // 相册
    private static final int IMAGE_COMPLETE = 2; // 修改头像
    /**
     * Set by openCamera to a fresh MediaStore row for the camera to write into, or replaced by the
     * gallery selection; it must still hold that value when onActivityResult starts the crop
     * screen.
     */
    private Uri imageUri;

    @Override
    protected int getLayoutId() {
        // Layout resource for this fragment; every id looked up in bindViews must exist in it.
        return R.layout.my;
    }

    @Override
    protected void onVisible() {
        // An empty or null session id counts as signed out; otherwise the profile is fetched again
        // on every visibility change.
        if(TextUtils.isEmpty(SessionConfig.sessionId)){
            if(tabSwitchListener != null){
                tabSwitchListener.onStatusChanged(0);
            }
        }else {
            initData();
        }
    }

    @Override
    protected void bindViews(View view) {
        // initViews and showUserInfo dereference these fields, so these lookups must have run
        // before either is called.
        settingButton = view.findViewById(R.id.my_btn_set);
        avatarImage = view.findViewById(R.id.my_iv_avatar);
        nameText = view.findViewById(R.id.my_tv_name);
        identityText = view.findViewById(R.id.my_tv_identity);
        orderText = view.findViewById(R.id.my_tv_order);
        collectionText = view.findViewById(R.id.my_tv_collection);
        evaluateText = view.findViewById(R.id.my_tv_evaluate);
        balanceText = view.findViewById(R.id.my_tv_balance);
        redPacketText = view.findViewById(R.id.my_tv_red_packet);
        pointText = view.findViewById(R.id.my_tv_point);
        orderLayout = view.findViewById(R.id.my_layout_order);
        collectionLayout = view.findViewById(R.id.my_layout_collection);
        evaluateLayout = view.findViewById(R.id.my_layout_evaluate);
        balanceLayout = view.findViewById(R.id.my_layout_balance);
        redPacketLayout = view.findViewById(R.id.my_layout_red_packet);
        pointLayout = view.findViewById(R.id.my_layout_point);
        photoLayout = view.findViewById(R.id.my_layout_photo);
        voiceLayout = view.findViewById(R.id.my_layout_voice);
        videoLayout = view.findViewById(R.id.my_layout_video);
        arLayout = view.findViewById(R.id.my_layout_ar);
        moreWalletText = view.findViewById(R.id.my_tv_more_wallet);
        moreOrderText = view.findViewById(R.id.my_tv_more_order);
        paymentCountText = view.findViewById(R.id.my_order_tv_payment);
        originalityCountText = view.findViewById(R.id.my_order_tv_originality);
        cardCountText = view.findViewById(R.id.my_order_tv_card);
        deliveryCountText = view.findViewById(R.id.my_order_tv_delivery);
        receiveCountText = view.findViewById(R.id.my_order_tv_receive);
        evaluateCountText = view.findViewById(R.id.my_order_tv_evaluate);
        paymentLayout = view.findViewById(R.id.my_order_layout_payment);
        originalityLayout = view.findViewById(R.id.my_order_layout_originality);
        cardLayout = view.findViewById(R.id.my_order_layout_card);
        deliveryLayout = view.findViewById(R.id.my_order_layout_delivery);
        receiveLayout = view.findViewById(R.id.my_order_layout_receive);
        orderEvaluateLayout = view.findViewById(R.id.my_order_layout_evaluate);
        redPacketsLayout = view.findViewById(R.id.my_layout_red_packets);
        evaluatesLayout = view.findViewById(R.id.my_layout_evaluates);
        collectionsLayout = view.findViewById(R.id.my_layout_collections);
        addressLayout = view.findViewById(R.id.my_layout_address);
        messageLayout = view.findViewById(R.id.my_layout_message);
        logoutLayout = view.findViewById(R.id.my_layout_logout);
        loadingView = view.findViewById(R.id.loading);
    }

    @Override
    protected void initViews() {
        // The fragment itself is the single listener; onClick tells views apart by id, so a view
        // registered here without a matching case does nothing when tapped.
        settingButton.setOnClickListener(this);
        avatarImage.setOnClickListener(this);
        nameText.setOnClickListener(this);
        identityText.setOnClickListener(this);
        orderLayout.setOnClickListener(this);
        collectionLayout.setOnClickListener(this);
        evaluateLayout.setOnClickListener(this);
        balanceLayout.setOnClickListener(this);
        redPacketLayout.setOnClickListener(this);
        pointLayout.setOnClickListener(this);
        photoLayout.setOnClickListener(this);
        voiceLayout.setOnClickListener(this);
        videoLayout.setOnClickListener(this);
        arLayout.setOnClickListener(this);
        moreWalletText.setOnClickListener(this);
        moreOrderText.setOnClickListener(this);
        paymentLayout.setOnClickListener(this);
        originalityLayout.setOnClickListener(this);
        cardLayout.setOnClickListener(this);
        deliveryLayout.setOnClickListener(this);
        receiveLayout.setOnClickListener(this);
        orderEvaluateLayout.setOnClickListener(this);
        redPacketsLayout.setOnClickListener(this);
        evaluatesLayout.setOnClickListener(this);
        collectionsLayout.setOnClickListener(this);
        addressLayout.setOnClickListener(this);
        messageLayout.setOnClickListener(this);
        logoutLayout.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        // The connectivity check comes first; the retry handler hides the offline view and calls
        // initData again, which shows it again if the device is still offline.
        if (!NetworkUtils.isConnected(getContext())) {
            loadingView.showOffline(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hiding before the retry matters: the isOfflineShown guard below would
                    // otherwise skip the request even after the connection returns.
                    loadingView.hideOffline();
                    initData();
                }
            });
            return;
        }

        // While the offline view is showing, no request is sent.
        if(!loadingView.isOfflineShown()){
            requestParams.clear();
            requestParams.put("sessionid", SessionConfig.sessionId);

            new RequestTask(getContext(), requestParams, "https://www.shop.example/app/getmycenter.php", true) {
                @Override
                protected void onResult(String response) {
                    // onResult receives the raw response; the parser turns it into the key/value
                    // map read by showUserInfo.
                    userInfo = UserProfileParser.getInstance().parse(response);
                    // A null or empty map is the only sign of a rejected session: the user sees
                    // the expiry toast and is signed out locally.
                    if(userInfo != null && userInfo.size() > 0){
                        showUserInfo();
                    }else {
                        Toast.makeText(getContext(), getResources().getString(R.string.toast_sessionid_expire), Toast.LENGTH_SHORT).show();
                        logout();
                    }
                }
            }.execute();
        }
    }

    private void showUserInfo() {
        // The session id from the response replaces the current one in both the static field and
        // preferences, so later checks in onVisible see the server's value.
        SessionConfig.sessionId = (String) userInfo.get("sessionid");
        PrefsUtils.putString(getContext(), "sessionid", SessionConfig.sessionId);

        String username = (String) userInfo.get("username");
        // setTextIfNotEmpty leaves the existing text in place when the value is null or empty; the
        // preference is written either way.
        setTextIfNotEmpty(nameText, username);
        PrefsUtils.putString(getContext(), "username", username);

        String tel = (String) userInfo.get("tel");
        PrefsUtils.putString(getContext(), "tel", tel);

        String identify = (String) userInfo.get("identify");
        PrefsUtils.putString(getContext(), "identify", identify);
        setTextIfNotEmpty(identityText, identify);

        setTextIfNotEmpty(orderText, (String) userInfo.get("orders"));
        setTextIfNotEmpty(collectionText, (String) userInfo.get("collections"));
        setTextIfNotEmpty(evaluateText, (String) userInfo.get("evaluates"));

        String balance = (String) userInfo.get("balance");
        if (!TextUtils.isEmpty(balance)) {
            // The balance goes through the my_money_style format string, for example balance
            // "12.50" fills its placeholder; an empty balance leaves the text unchanged.
            balanceText.setText(String.format(getResources().getString(R.string.my_money_style), balance));
        }

        setTextIfNotEmpty(redPacketText, (String) userInfo.get("redpackets"));
        setTextIfNotEmpty(pointText, (String) userInfo.get("point"));

        // pay_count must arrive as a String to be parsed, while the five counts below must arrive
        // as Integer values for the direct int casts.
        int paymentCount = Integer.parseInt((String) userInfo.get("pay_count"));
        // Each badge is shown only for a count above 0; a count of 0 leaves the badge's current
        // visibility and text untouched rather than hiding it.
        if (paymentCount > 0) {
            paymentCountText.setVisibility(View.VISIBLE);
            paymentCountText.setText(String.valueOf(paymentCount));
        }

        int originalityCount = (int) userInfo.get("originality_count");
        if (originalityCount > 0) {
            originalityCountText.setVisibility(View.VISIBLE);
            originalityCountText.setText(String.valueOf(originalityCount));
        }

        int cardCount = (int) userInfo.get("card_count");
        if (cardCount > 0) {
            cardCountText.setVisibility(View.VISIBLE);
            cardCountText.setText(String.valueOf(cardCount));
        }

        int deliveryCount = (int) userInfo.get("delivery_count");
        if (deliveryCount > 0) {
            deliveryCountText.setVisibility(View.VISIBLE);
            deliveryCountText.setText(String.valueOf(deliveryCount));
        }

        int receiveCount = (int) userInfo.get("receive_count");
        if (receiveCount > 0) {
            receiveCountText.setVisibility(View.VISIBLE);
            receiveCountText.setText(String.valueOf(receiveCount));
        }

        int evaluateCount = (int) userInfo.get("evaluate_count");
        if (evaluateCount > 0) {
            evaluateCountText.setVisibility(View.VISIBLE);
            evaluateCountText.setText(String.valueOf(evaluateCount));
        }

        String touxiang = (String) userInfo.get("touxiang");
        // The avatar path is saved even when empty; loading is attempted only for a non-empty one.
        PrefsUtils.putString(getContext(), "touxiang", touxiang);

        if(!TextUtils.isEmpty(touxiang)){
            // The avatar can arrive two ways: as the return value, applied just below, or through
            // the listener; both scale it to the avatar_size dimension.
            avatarBitmap = BitmapLoader.getInstance().loadBitmap(avatarImage, touxiang, new BitmapLoader.ImageLoadListener() {
                @Override
                public void onImageLoaded(ImageView iv, Bitmap bitmap) {
                    // Recycled or missing bitmaps are skipped, since drawing a recycled bitmap
                    // fails.
                    if (bitmap != null && !bitmap.isRecycled()) {
                        iv.setImageBitmap(BitmapUtils.scaleKeepRatio(bitmap, getResources().getDimensionPixelSize(R.dimen.avatar_size)));
                    }
                }
            });
            if(avatarBitmap != null && !avatarBitmap.isRecycled()){
                avatarImage.setImageBitmap(BitmapUtils.scaleKeepRatio(avatarBitmap, getResources().getDimensionPixelSize(R.dimen.avatar_size)));
            }
        }
    }

    private void setTextIfNotEmpty(TextView textView, String text){
        // Used for plain text fields so that a missing server value never blanks out what the
        // layout already shows.
        if(!TextUtils.isEmpty(text)){
            textView.setText(text);
        }
    }

    private void logout(){
        // The yindaoshow flag is read before clearing preferences and written back afterwards, so
        // it is the only stored value that survives sign-out.
        boolean isYindaoshow = PrefsUtils.getBoolean(getContext(), "yindaoshow", false);
        PrefsUtils.clear(getContext());
        PrefsUtils.putBoolean(getContext(), "yindaoshow", isYindaoshow);
        // An empty session id makes onVisible's isEmpty check treat the user as signed out.
        SessionConfig.sessionId = "";
        startActivity(new Intent(getContext(), Login2.class));
    }

    public void setTabSwitchListener(StatusListener tabSwitchListener) {
        // Called from outside the fragment; onVisible passes 0 to it when no session exists.
        this.tabSwitchListener = tabSwitchListener;
    }

    @Override
    public void onClick(View view) {
        // Several pairs of views share a destination, such as a summary tile and its list row, by
        // falling through to one case.
        switch (view.getId()) {
            case R.id.my_btn_set:   //Setting Page
                openWebView("http://www.shop.example/mobile/user.php?act=setting");
                break;
            case R.id.my_iv_avatar:
                showAvatarDialog();
                break;
            case R.id.my_layout_order:
            case R.id.my_tv_more_order:
                openWebView("http://www.shop.example/mobile/user.php?act=order_list");
                break;
            case R.id.my_layout_collection:
            case R.id.my_layout_collections:
                openWebView("http://www.shop.example/mobile/user.php?act=collection_list");
                break;
            case R.id.my_layout_evaluate:
            case R.id.my_layout_evaluates:
                openWebView("http://www.shop.example/mobile/user.php?act=my_comment");
                break;
            case R.id.my_layout_balance:
            case R.id.my_tv_more_wallet:
                openWebView("http://www.shop.example/mobile/user.php?act=account_detail");
                break;
            case R.id.my_layout_red_packet:
            case R.id.my_layout_red_packets:
                openWebView("http://www.shop.example/mobile/user.php?act=bonus");
                break;
            case R.id.my_layout_photo:
                // The four creative sections open the same page and differ only in the act value:
                // photo, audio, video or ar.
                openWebView("http://www.shop.example/mobile/user_chuangyi.php?act=" + "photo");
                break;
            case R.id.my_layout_voice:
                openWebView("http://www.shop.example/mobile/user_chuangyi.php?act=" + "audio");
                break;
            case R.id.my_layout_video:
                openWebView("http://www.shop.example/mobile/user_chuangyi.php?act=" + "video");
                break;
            case R.id.my_layout_ar:
                openWebView("http://www.shop.example/mobile/user_chuangyi.php?act=" + "ar");
                break;
            case R.id.my_layout_address:
                openWebView("http://www.shop.example/mobile/user.php?act=address_list");
                break;
            case R.id.my_layout_message:
                openWebView("http://www.shop.example/mobile/user.php?act=message_list");
                break;
            case R.id.my_layout_logout:
                // The local session is cleared and the login screen started before the server's
                // logout page is opened.
                logout();
                openWebView("http://www.shop.example/mobile/user.php?act=logout");
                break;
            case R.id.my_order_layout_payment:
                // The six order-status tiles open the order list and differ only in the status
                // value, 1 to 6.
                openWebView("http://www.shop.example/mobile/user.php?act=order_list&status=1");
                break;
            case R.id.my_order_layout_originality:
                openWebView("http://www.shop.example/mobile/user.php?act=order_list&status=2");
                break;
            case R.id.my_order_layout_card:
                openWebView("http://www.shop.example/mobile/user.php?act=order_list&status=3");
                break;
            case R.id.my_order_layout_delivery:
                openWebView("http://www.shop.example/mobile/user.php?act=order_list&status=4");
                break;
            case R.id.my_order_layout_receive:
                openWebView("http://www.shop.example/mobile/user.php?act=order_list&status=5");
                break;
            case R.id.my_order_layout_evaluate:
                openWebView("http://www.shop.example/mobile/user.php?act=order_list&status=6");
                break;
        }
    }

    /**
     * 更换头像
     */
    private void showAvatarDialog() {
        // Item index 1 is the gallery; any other index, here 0, opens the camera.
        CharSequence[] imageModes = {"拍照","从相册选择"};
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("选择图片来源").setItems(imageModes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 1) {
                    // The pick intent is wrapped in a chooser; its result returns under PICK_PHOTO
                    // with the chosen image's Uri in the data.
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(Intent.createChooser(intent, "请选择图片"), PICK_PHOTO);
                }else {
                    openCamera();
                }
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }).create().show();
    }

    private void openCamera(){
        // The camera writes its full image to external storage, so it is started only when that
        // storage is mounted.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            ContentValues values = new ContentValues();
            // Inserting an empty ContentValues row yields a Uri for the camera to fill through
            // EXTRA_OUTPUT; the result intent is therefore not needed for the camera case.
            imageUri = getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            startActivityForResult(openCameraIntent, TAKE_PHOTO);
        }else{
            // When storage is not mounted, the user only sees this toast and no result ever
            // arrives.
            Toast.makeText(getContext(), "内存卡不存在", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled; for cancelled or failed results nothing happens,
        // including the super call.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case TAKE_PHOTO:// 拍照
                case PICK_PHOTO: // 相册
                    // For the camera case the data intent is ignored and imageUri still holds the
                    // Uri created in openCamera.
                    if (requestCode == PICK_PHOTO && data != null) {
                        imageUri = data.getData(); //相册选中图片的Uri
                    }
                    // Both sources go through cropping, and its result comes back under
                    // IMAGE_COMPLETE.
                    Intent startIntent = new Intent(getContext(), ClipImageActivity.class);
                    startIntent.setData(imageUri); //将这个uri传给另一个activty，让地另一个activity去解析拿到的图片
                    startActivityForResult(startIntent, IMAGE_COMPLETE);
                    break;
                case IMAGE_COMPLETE:
                    if(data != null){
                        // The crop screen returns a path relative to the site, so it is prefixed
                        // with the site's base address before loading.
                        String path =data.getStringExtra("path");//此处不是原图，是经过剪切之后的图片
                        if(!TextUtils.isEmpty(path)){
                            avatarBitmap = BitmapLoader.getInstance().loadBitmap(avatarImage, "http://www.shop.example" + path, new BitmapLoader.ImageLoadListener() {
                                @Override
                                public void onImageLoaded(ImageView iv, Bitmap bitmap) {
                                    iv.setImageBitmap(BitmapUtils.scaleKeepRatio(bitmap, getResources().getDimensionPixelSize(R.dimen.avatar_size)));
                                }
                            });
                            // A bitmap returned at once is shown right away; otherwise only the
                            // listener shows the image.
                            if(avatarBitmap != null){
                                avatarImage.setImageBitmap(BitmapUtils.scaleKeepRatio(avatarBitmap, getResources().getDimensionPixelSize(R.dimen.avatar_size)));
                            }
                        }
                    }
                    break;
            }
            // Reached only for RESULT_OK, after the request code has been handled.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        // Only the bitmap kept in avatarBitmap is recycled here; the reference is cleared and a
        // garbage collection is requested before the base class finishes destruction.
        if(avatarBitmap != null){
            avatarBitmap.recycle();
            avatarBitmap = null;
            System.gc();
        }

        super.onDestroy();
    }

    /**
     * 打开H5页面
     */
    private void openWebView(String url){
        // Every web destination in onClick goes through here, with the URL passed to CyhtWebView
        // as its EXTRA_URL extra.
        Intent intent = new Intent(getContext(), CyhtWebView.class);
        intent.putExtra(CyhtWebView.EXTRA_URL, url);
        startActivity(intent);
    }
}
