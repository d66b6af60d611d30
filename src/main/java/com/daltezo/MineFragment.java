/*
 * Builds the user profile tab. Its layout, buttons and displayed fields depend on the app's
 * package name: rmkj.android.daltezo gets order, cart, wallet and gift-card buttons, while
 * com.gzcbs.gzebook2b and com.gzcbs.gzebook2g get a theme-coloured header, a coin line and avatar
 * upload. Profile data comes from the DataLoader cache or from a task started by loadUserInfo; the
 * task's result reaches taskFinished and is painted by setUserInfo. A Handler registered with
 * MessageManager repaints on broadcast messages until onDestroy removes it. An avatar change runs
 * as a chain of activity results: camera or gallery, then ClipImageActivity, then handleCrop,
 * which shrinks, Base64-encodes and posts the image.
 */
package com.daltezo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.clip.view.ClipImageActivity;
import com.config.ImageConfig;
import com.daltezo.widget.BottomListDialog;
import com.model.CacheHandler;
import com.model.DataLoader;
import com.model.LoginInfo;
import com.model.MessageManager;
import com.model.TaskType;
import com.utils.FormatUtil;
import com.utils.Utils;
import com.widget.HorizontalListView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment is its own click listener for every button and its own DataLoader callback, so all
 * clicks arrive in onClick and all task results arrive in taskFinished.
 */
public class MineFragment extends BaseFragment implements View.OnClickListener {
    /**
     * The avatar source picker is created on the first header tap and reused on later taps.
     */
    private BottomListDialog mBottomListDialog;
    /**
     * Holds the file path the camera was told to write to. The result for request 10004 reads this
     * field rather than the returned intent, so it must still be set when the camera returns.
     */
    private String mCurrentPhotoPath;
    /**
     * The cache directory is fetched on the first picker choice and reused for every later camera
     * file.
     */
    private File mTempDir;
    /**
     * Holds the Base64 JPEG of the last cropped avatar. handleCrop rewrites it and saveUserHeader
     * reads it as the upload value.
     */
    private String mBase64Str;
    /**
     * A single non-cancelable upload progress dialog, created on first use.
     */
    private ProgressDialog mProgressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must run first: loadUserInfo and the handler below both write into mMainLayout,
        // which initView inflates.
        initView();
        // The server is asked only when the user is logged in and no profile is cached.
        // isLogin(false) checks the state without opening the login screen.
        if (isLogin(false) && DataLoader.getInstance(mActivity).getUserInfo() == null) {
            loadUserInfo();
        }

        // The handler is also stored in mHandler so that onDestroy removes the same instance it
        // registered here.
        MessageManager.getInstance().addHandler(mHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // Message 2 repaints from the cached profile. If the cache is null,
                    // setUserInfo clears the fields instead.
                    case 2:
                        JSONObject userInfo = DataLoader.getInstance(mActivity).getUserInfo();
                        setUserInfo(userInfo);
                        break;
                    // Message 4 refreshes the cart badge, and only in the rmkj.android.daltezo
                    // build, the same check onResume uses before calling updateBuyCarNum.
                    case 4:
                        if (Utils.getPackNmae(mActivity).equalsIgnoreCase("rmkj.android.daltezo")) {
                            updateBuyCarNum();
                        }
                        break;
                }
            }
        });

    }


    /**
     * Chooses the layout by package name, then wires buttons and fills the name. The login name is
     * written first and then replaced by the cached profile name when a profile exists.
     */
    private void initView() {
        if (Utils.getPackNmae(mActivity).equalsIgnoreCase("rmkj.android.daltezo")) {
            mMainLayout = (ViewGroup) View.inflate(mActivity, R.layout.fragment_mine, null);
            mMainLayout.findViewById(R.id.user_headerview).setBackgroundResource(R.drawable.tupian);
        } else if (Utils.getPackNmae(mActivity).equalsIgnoreCase("com.gzcbs.gzebook2b")
                || Utils.getPackNmae(mActivity).equals("com.gzcbs.gzebook2g")) {
            // The 2b/2g header background is a colour from DataLoader rather than a drawable. The
            // same colour tints the coin text in setUserInfo.
            int themeColor = DataLoader.getInstance(mActivity).getToGthemeColor();
            mMainLayout = (ViewGroup) View.inflate(mActivity, R.layout.fragment_mine_2b, null);
            mMainLayout.findViewById(R.id.user_headerview).setBackgroundColor(themeColor);
        }
        initClickListener();
        LoginInfo loginInfo = DataLoader.getInstance(mActivity).getLoginInfo();
        if (loginInfo != null) {
            TextView nameTv = (TextView) mMainLayout.findViewById(R.id.text_name);
            nameTv.setText(loginInfo.userName);
        } else {
            TextView nameTv = (TextView) mMainLayout.findViewById(R.id.text_name);
            nameTv.setText("");

        }
        if (DataLoader.getInstance(mActivity).getUserInfo() != null) {
            setUserInfo(DataLoader.getInstance(mActivity).getUserInfo());
        }
    }

    /**
     * Shows Dialog_Normal, which taskFinished removes when the result arrives. The task type
     * chosen here decides which taskFinished case paints the result; both types fall into the same
     * setUserInfo branch.
     */
    private void loadUserInfo() {
        ((BaseActivity) mActivity).showCustomDialog(Dialog_Normal);
        HashMap<String, Object> params = new HashMap<String, Object>();
        if (!Utils.getPackNmae(mActivity).equals("com.gzcbs.gzebook2b") && !Utils.getPackNmae(mActivity).equals("com.gzcbs.gzebook2g")) {
            params.put("taskType", TaskType.TaskType_MyInfo);
        } else {
            params.put("taskType", TaskType.TaskType_EnterprisePersonal);
        }
        // Passing this makes taskFinished the receiver of the profile result.
        DataLoader.getInstance(mActivity).startTask(params, this);
    }

    /**
     * A non-null JSON fills the name, avatar and build-specific fields. A null JSON clears them;
     * onActivityResult uses that path after settings return with request 1006.
     */
    private void setUserInfo(final JSONObject json) {
        if (json != null) {
            TextView textName = (TextView) mMainLayout.findViewById(R.id.text_name);
            textName.setText(json.optString("name"));
            ImageView imageHeader = (ImageView) mMainLayout.findViewById(R.id.image_header);
            ImageConfig.displayImage(json.optString("picurl"), imageHeader, 3);
            if (!Utils.getPackNmae(mActivity).equals("com.gzcbs.gzebook2b") && !Utils.getPackNmae(mActivity).equals("com.gzcbs.gzebook2g")) {
                TextView textLevel = (TextView) mMainLayout.findViewById(R.id.text_level);
                // Level and score are inserted into format strings with optString, so a missing
                // key shows as an empty value.
                textLevel.setText(String.format(getString(R.string.mine_level), json.optString("level")));
                TextView textScore = (TextView) mMainLayout.findViewById(R.id.text_score);
                textScore.setText(String.format(getString(R.string.mine_score), json.optString("score")));
                TextView textGcoin = (TextView) mMainLayout.findViewById(R.id.text_gcoin);
                textGcoin.setText(getString(R.string.gIcon) + ":" + json.optString("gcoin"));
                TextView textEcoin = (TextView) mMainLayout.findViewById(R.id.text_ecoin);
                textEcoin.setText(getString(R.string.eIcon) + ":" + json.optString("ecoin"));
            } else {
                TextView mytuanbi = (TextView) mMainLayout.findViewById(R.id.text_mytuanbi);
                // tcoin is read with optDouble, which yields NaN when the key is absent, and the
                // value is formatted by FormatUtil before going into the mine_coin string.
                mytuanbi.setText(String.format(getString(R.string.mine_coin), FormatUtil.format(json.optDouble("tcoin"))));
            }

            // Every build except rmkj.android.daltezo tints the coin line with the theme colour
            // from DataLoader.
            if (!Utils.getPackNmae(mActivity).equals("rmkj.android.daltezo")) {
                TextView mytuanbi = (TextView) mMainLayout.findViewById(R.id.text_mytuanbi);
                mytuanbi.setTextColor(DataLoader.getInstance(getActivity()).getToGthemeColor());
            }
        } else {
            // Clearing resets name, level, score and avatar for all builds.
            TextView textName = (TextView) mMainLayout.findViewById(R.id.text_name);
            textName.setText("");
            TextView textLevel = (TextView) mMainLayout.findViewById(R.id.text_level);
            textLevel.setText("");
            TextView textScore = (TextView) mMainLayout.findViewById(R.id.text_score);
            textScore.setText("");
            ImageView imageHeader = (ImageView) mMainLayout.findViewById(R.id.image_header);
            ImageConfig.displayImage("", imageHeader, 3);
            // Only the rmkj.android.daltezo build clears the two coin fields; the 2b/2g coin line
            // keeps its last text.
            if (Utils.getPackNmae(mActivity).equals("rmkj.android.daltezo")) {
                TextView textGcoin = (TextView) mMainLayout.findViewById(R.id.text_gcoin);
                textGcoin.setText("");
                TextView textEcoin = (TextView) mMainLayout.findViewById(R.id.text_ecoin);
                textEcoin.setText("");
            }
        }

    }

    /**
     * The rmkj.android.daltezo layout wires its nine buttons and the other layouts wire three.
     * Feedback, notes, about, setup and the header are wired in every build, and all of them
     * dispatch through onClick.
     */
    private void initClickListener() {
        if (Utils.getPackNmae(mActivity).equalsIgnoreCase("rmkj.android.daltezo")) {
            mMainLayout.findViewById(R.id.btn_order).setOnClickListener(this);
            mMainLayout.findViewById(R.id.btn_buycar).setOnClickListener(this);
            mMainLayout.findViewById(R.id.btn_msg).setOnClickListener(this);
            mMainLayout.findViewById(R.id.btn_wallet).setOnClickListener(this);
            mMainLayout.findViewById(R.id.btn_collection).setOnClickListener(this);
            mMainLayout.findViewById(R.id.btn_mydonate).setOnClickListener(this);
            mMainLayout.findViewById(R.id.btn_monthly).setOnClickListener(this);
            mMainLayout.findViewById(R.id.btn_subscribe).setOnClickListener(this);
            mMainLayout.findViewById(R.id.btn_comment).setOnClickListener(this);

        } else {
            mMainLayout.findViewById(R.id.btn_tuanbi).setOnClickListener(this);
            mMainLayout.findViewById(R.id.btn_my_goods).setOnClickListener(this);
            mMainLayout.findViewById(R.id.btn_about_business).setOnClickListener(this);
        }
        mMainLayout.findViewById(R.id.btn_feedback).setOnClickListener(this);
        mMainLayout.findViewById(R.id.btn_notes).setOnClickListener(this);
        mMainLayout.findViewById(R.id.btn_about).setOnClickListener(this);
        mMainLayout.findViewById(R.id.btn_setup).setOnClickListener(this);
        mMainLayout.findViewById(R.id.image_header).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_setup:
                // Settings uses request 1006; a successful return clears the profile view through
                // setUserInfo(null).
                startActivityForResult(new Intent(mActivity, SettingActivity.class), 1006);
                break;
            // In 2b/2g builds a header tap opens the avatar picker. Otherwise it opens login
            // (1005, which reloads the profile on success) or MyInfoActivity (10011, which clears
            // the name on success).
            case R.id.image_header:
                if (Utils.getPackNmae(mActivity).equals("com.gzcbs.gzebook2b") || Utils.getPackNmae(mActivity).equals("com.gzcbs.gzebook2g")) {
                    showBottomDialog();
                } else {
                    if (DataLoader.getInstance(mActivity).getLoginInfo() == null) {
                        startActivityForResult(new Intent(mActivity, LoginActivity.class), 1005);
                    } else {
                        startActivityForResult(new Intent(mActivity, MyInfoActivity.class), 10011);
                    }
                }
                break;
            case R.id.btn_order:
                // isLogin(true) both tests the state and, when not logged in, starts login with
                // request 1005, so the target screen opens only for a logged-in user.
                if (isLogin(true)) startActivity(new Intent(mActivity, MyGoodsActivity.class));
                break;
            case R.id.btn_buycar:
                if (isLogin(true)) startActivity(new Intent(mActivity, BuyCarActivity.class));
                break;
            case R.id.btn_msg:
                if (isLogin(true)) startActivity(new Intent(mActivity, MyMessageActivity.class));
                break;
            case R.id.btn_wallet:
                // The wallet needs a bound mobile number in the cached profile. If no profile is
                // cached, the tap does nothing even when logged in.
                if (isLogin(true)) {
                    JSONObject jsonObj = DataLoader.getInstance(mActivity).getUserInfo();
                    if (jsonObj != null) {
                        if (TextUtils.isEmpty(jsonObj.optString("mobile"))) {
                            // A duration of 0 equals Toast.LENGTH_SHORT; the message asks the user
                            // to bind a phone number first.
                            Toast.makeText(mActivity, "请先绑定手机号", 0).show();
                            startActivity(new Intent(mActivity, ChangePhoneNumActivity.class));
                        } else {
                            startActivity(new Intent(mActivity, MyWalletActivity.class));
                        }
                    }

                }
                break;

            case R.id.btn_notes:
                if (isLogin(true)) startActivity(new Intent(mActivity, MyNoteActivity.class));
                break;
            case R.id.btn_collection:
                if (isLogin(true)) startActivity(new Intent(mActivity, MyCollectActivity.class));
                break;
            case R.id.btn_mydonate:
                if (isLogin(true)) {
                    getGivingBookDialog();
                }
                break;
            case R.id.btn_monthly:
                if (isLogin(true)) startActivity(new Intent(mActivity, OpenMonthlyPayComboActivity.class));
                break;
            case R.id.btn_subscribe:
                if (isLogin(true)) startActivity(new Intent(mActivity, MySubscribeActivity.class));
                break;
            case R.id.btn_comment:
                // Comments and feedback use request 10012 for login, which onActivityResult treats
                // like 1005 and reloads the profile.
                if (DataLoader.getInstance(getActivity()).getLoginInfo() != null) {
                    startActivity(new Intent(mActivity, BookCommentsActivity.class));
                } else {
                    Toast.makeText(getActivity(), getString(R.string.please_Login), Toast.LENGTH_SHORT).show();
                    startActivityForResult(new Intent(getActivity(), LoginActivity.class), 10012);
                }
                break;
            case R.id.btn_feedback:
                if (DataLoader.getInstance(getActivity()).getLoginInfo() != null) {
                    startActivity(new Intent(mActivity, SuggestionFeedbackActivity.class));
                } else {
                    Toast.makeText(getActivity(), getString(R.string.please_Login), Toast.LENGTH_SHORT).show();
                    startActivityForResult(new Intent(getActivity(), LoginActivity.class), 10012);
                }
                break;
            case R.id.btn_about:
                // The about screen gets a task description rather than a URL: a HashMap with the
                // task type and an "about" option is passed as a Serializable extra for
                // WebViewActivity to run, with "compinfo" flagging that mode.
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("taskType", TaskType.TaskType_UserCompinfo);
                params.put("params_opt", "about");
                Intent intent = new Intent(mActivity, WebViewActivity.class);
                intent.putExtra("compinfo", true);
                intent.putExtra("params", params);
                intent.putExtra("title", getString(R.string.mine_about_gg));
                startActivity(intent);
                break;
            case R.id.btn_tuanbi:
                // The coin screen opens without a login check.
                intent = new Intent(getActivity(), MyGroupCionActivity.class);
                startActivity(intent);
                break;
            case R.id.btn_my_goods:
                if (DataLoader.getInstance(getActivity()).getLoginInfo() != null) {
                    startActivity(new Intent(getActivity(), MyGoodsActivity.class));
                } else {
                    // Here login is started without a request code, so returning from it does not
                    // reload the profile.
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                }
                break;
            case R.id.btn_about_business:
                // Same as the about button but with the "enterprise" option and a different title.
                params = new HashMap<String, Object>();
                params.put("taskType", TaskType.TaskType_UserCompinfo);
                params.put("params_opt", "enterprise");
                intent = new Intent(mActivity, WebViewActivity.class);
                intent.putExtra("compinfo", true);
                intent.putExtra("params", params);
                intent.putExtra("title", getString(R.string.mine_about_business));
                startActivity(intent);

                break;
        }
    }

    /**
     * Position -1 cancels the dialog, 0 captures a new photo and 1 picks an existing image. Both
     * picks return through onActivityResult into beginCrop.
     */
    private void showBottomDialog() {
        if (mBottomListDialog == null) {
            String[] items = getResources().getStringArray(R.array.info_cropper_dialog_names);
            mBottomListDialog = new BottomListDialog(mActivity, items);
            mBottomListDialog.setItemSelectListener(new BottomListDialog.OnItemSelectListener() {

                @Override
                public void onItemClick(int position) {
                    if (position == -1) {
                        mBottomListDialog.cancel();
                    } else {
                        if (mTempDir == null) {
                            mTempDir = CacheHandler.getInstance().getCacheDir(mActivity);
                        }
                        Intent intent;
                        switch (position) {
                            case 0:
                                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // Appending the current millisecond time gives each capture its
                                // own file in the cache directory.
                                String fileName = "Temp_camera" + String.valueOf(System.currentTimeMillis());
                                File cropFile = new File(mTempDir, fileName);
                                Uri fileUri = Uri.fromFile(cropFile);
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
                                // The path is kept because onActivityResult for 10004 rebuilds the
                                // crop source from this field.
                                mCurrentPhotoPath = fileUri.getPath();
                                startActivityForResult(intent, 10004);
                                break;
                            case 1:
                                intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                                startActivityForResult(intent, 10002);
                                break;
                        }
                    }
                }
            });
        }
        mBottomListDialog.show();
    }

    /**
     * Returns true when DataLoader holds a LoginInfo. With showToast set and no login, it also
     * starts LoginActivity with request 1005 and shows a prompt.
     */
    private boolean isLogin(boolean showToast) {
        boolean isLogin = true;
        if (DataLoader.getInstance(mActivity).getLoginInfo() == null) {
            isLogin = false;
            if (showToast) {
                startActivityForResult(new Intent(mActivity, LoginActivity.class), 1005);
                Toast.makeText(mActivity, getString(R.string.mine_to_login), Toast.LENGTH_SHORT).show();
            }
        }
        return isLogin;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cart count can change on other screens, so the badge is refreshed on each return to
        // this tab.
        if (Utils.getPackNmae(mActivity).equalsIgnoreCase("rmkj.android.daltezo")) {
            updateBuyCarNum();
        }
    }

    /**
     * A count of 0 hides the badge with INVISIBLE, which keeps its layout space. Otherwise the
     * count is shown capped as text, e.g. 5 shows "5" and 150 shows "99+".
     */
    public void updateBuyCarNum() {
        int num = DataLoader.getInstance(mActivity).getShoppingCarNum();
        TextView buycar = (TextView) mMainLayout.findViewById(R.id.text_buycar);
        if (num == 0) {
            buycar.setVisibility(View.INVISIBLE);
        } else {
            buycar.setVisibility(View.VISIBLE);
            buycar.setText(num > 99 ? "99+" : "" + num);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled; cancelled logins, picks and crops leave the screen
        // unchanged.
        if (resultCode == Activity.RESULT_OK) {
            String cropPath = null;
            switch (requestCode) {
                // Both login request codes end in a profile reload, which repaints the header with
                // the new account.
                case 1005:
                case 10012:
                    loadUserInfo();
                    break;
                case 10011:
                    TextView nameTv = (TextView) mMainLayout.findViewById(R.id.text_name);
                    nameTv.setText("");
                    break;
                case 1006:
                    setUserInfo(null);
                    break;
                case 10002:
                    // The gallery returns a content Uri in the intent's data, which is handed to
                    // the cropper as its source.
                    beginCrop(data.getData(), null);
                    break;
                case 10004:
                    // The camera result carries no path here, so the saved mCurrentPhotoPath is
                    // used. The null check skips cropping when no path was stored.
                    if (mCurrentPhotoPath != null) beginCrop(null, mCurrentPhotoPath);
                    break;
                case 1003:
                    // ClipImageActivity returns the cropped file's path in the "path" extra.
                    cropPath = data.getStringExtra("path");
                    handleCrop(cropPath);
                    break;
            }
        }
    }


    /**
     * A file path takes precedence over a Uri; the cropper gets one of the two. Every crop returns
     * with request 1003 to handleCrop.
     */
    private void beginCrop(Uri source, String filePath) {
        Intent intent = new Intent(mActivity, ClipImageActivity.class);
        if (filePath != null) {
            intent.putExtra("filePath", filePath);
        } else {
            intent.setData(source);
        }
        startActivityForResult(intent, 1003);
    }

    /**
     * Decodes the cropped file, reduces it with compressImage to at most 500 KB of JPEG, shows it
     * rounded in the header, and re-encodes it at quality 100 into Base64. Any exception, such as
     * decodeFile returning null and the next call dereferencing it, is caught, which leaves
     * mBase64Str null.
     */
    private void handleCrop(String cropPath) {
        mBase64Str = null;
        try {
            Bitmap temp = BitmapFactory.decodeFile(cropPath);
            temp = compressImage(temp, 500);
            ImageView imageHeader = (ImageView) mMainLayout.findViewById(R.id.image_header);
            imageHeader.setImageBitmap(ImageConfig.toRoundCorner(temp, 9999));
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The upload bytes come from this fresh quality-100 encoding of the reduced bitmap,
            // not from the buffer inside compressImage.
            temp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            mBase64Str = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The field is cleared at the start of this call, so only a string built here triggers
        // the upload.
        if (mBase64Str != null) {
            saveUserHeader();
        }
    }

    /**
     * The image is first encoded at quality 100. While the size in whole KB exceeds fileSize, it
     * is re-encoded at options, which then drops by 50. Example: 800 KB at 100 is re-encoded once
     * more at 100 (options becomes 50), then at 50, perhaps reaching 300 KB, and the loop stops.
     * The bytes are decoded back into a Bitmap, so the pixel size stays the same.
     */
    private Bitmap compressImage(Bitmap image, int fileSize) {
        Bitmap bitmap = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);// 质量压缩方法，这里100表示不压缩，把压缩后的数据存放到baos中
        int options = 100;
        // Integer division truncates, so 500.9 KB counts as 500 and passes a fileSize of 500.
        while (baos.toByteArray().length / 1024 > fileSize) { // 循环判断如果压缩后图片是否大于fileSize(kb),大于继续压缩
            baos.reset();// 重置baos即清空baos
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);// 这里压缩options%，把压缩后的数据存放到baos中
            options -= 50;// 每次都减少50
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());// 把压缩后的数据baos存放到ByteArrayInputStream中
        bitmap = BitmapFactory.decodeStream(isBm, null, null);// 把ByteArrayInputStream数据生成图片
        return bitmap;
    }

    // 头像保存到服务器
    private void saveUserHeader() {
        // This task type differs from TaskType_ChangeMyInfo, so taskFinished takes its first
        // branch and cancels this progress dialog when the post returns.
        showUploadImgDialog(true);
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("taskType", TaskType.TaskType_ChangeMyInfo_2b);
        params.put("params_type", "photo");
        params.put("params_value", mBase64Str);
        // isPost marks the request for sending as a POST, since the Base64 value is large.
        params.put("isPost", true);
        DataLoader.getInstance(mActivity).startTask(params, this);
    }

    // 显示和隐藏上传图片的对话框
    private void showUploadImgDialog(boolean isShow) {
        // One instance is reused. A hide call made before any show still creates the dialog, then
        // cancels one that was never shown.
        if (mProgressBar == null) {
            mProgressBar = new ProgressDialog(mActivity);
            mProgressBar.setMessage(getString(R.string.crop__uploading));
            mProgressBar.setCancelable(false);
            mProgressBar.setCanceledOnTouchOutside(false);
        }
        if (isShow) {
            mProgressBar.show();
        } else {
            mProgressBar.cancel();
        }
    }

    /**
     * The gift dialog and its window are kept so that showDonate can swap the content of the same
     * window once the result arrives.
     */
    private Dialog mGivingBookDialog;
    private Window mGivingBookalertWindow;
    private LinearLayout mGivingBookdialogView;
    /**
     * Backs the book adapter in showDonate; getCount treats null as empty.
     */
    private JSONArray bookJsonArray;

    /**
     * Builds a new AlertDialog on each call and supplies its content through the window after
     * show(), which keeps the layout set here in place of the dialog's own.
     */
    private void getGivingBookDialog() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        final LinearLayout dialogLayout = (LinearLayout) inflater.inflate(R.layout.dialog_get_giving_book, null);
        mGivingBookDialog = new AlertDialog.Builder(getActivity()).create();
        mGivingBookDialog.show();
        mGivingBookalertWindow = mGivingBookDialog.getWindow();
        mGivingBookalertWindow.setContentView(dialogLayout);
        // Clearing FLAG_ALT_FOCUSABLE_IM lets the two EditTexts in this custom content bring up
        // the soft keyboard.
        mGivingBookalertWindow.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        WindowManager windowManager = getActivity().getWindowManager();
        windowManager.getDefaultDisplay();
        WindowManager.LayoutParams lParams = mGivingBookalertWindow.getAttributes();
        lParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mGivingBookalertWindow.setAttributes(lParams);
        final EditText bookIdEt = (EditText) dialogLayout.findViewById(R.id.getGivingBookId);
        final EditText pswEt = (EditText) dialogLayout.findViewById(R.id.getGivingBookPswTv);
        Button getGivingBookBtn = (Button) dialogLayout.findViewById(R.id.getGivingBookBtn);
        getGivingBookBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String getGivingbookId = bookIdEt.getText().toString();
                String getGivingBookPsw = pswEt.getText().toString();
                // An empty card id or an empty password shows a toast and sends nothing; the
                // request goes out only when both are filled.
                if (TextUtils.isEmpty(getGivingbookId)) {
                    Toast.makeText(getActivity(), R.string.get_giving_bookid_null, Toast.LENGTH_LONG).show();
                    return;
                } else if (TextUtils.isEmpty(getGivingBookPsw)) {
                    Toast.makeText(getActivity(), R.string.get_giving_book_psw_null, Toast.LENGTH_LONG).show();
                } else {
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    // The card number and password are sent as a TaskType_Donate task.
                    params.put("params_cardno", getGivingbookId);
                    params.put("params_cardpwd", getGivingBookPsw);
                    params.put("taskType", TaskType.TaskType_Donate);
                    DataLoader.getInstance(getActivity()).startTask(params, MineFragment.this);
                    ((TabBarActivity) getActivity()).showCustomDialog(Dialog_CanntCancel);
                }
            }
        });

    }

    /**
     * Replaces the gift dialog's content with the list of received books and makes it
     * non-cancelable, so only the shelf button closes it. It relies on the dialog and window
     * fields set by getGivingBookDialog, and it runs only for a Donate result, which is started
     * from that dialog.
     */
    private void showDonate(JSONObject jsonObject) {
        mGivingBookdialogView = (LinearLayout) View.inflate(getActivity(), R.layout.dialog_giving_book_listview, null);
        mGivingBookalertWindow.setContentView(mGivingBookdialogView);
        mGivingBookDialog.setCancelable(false);
        // taskFinished has already checked that booklist is a non-empty array before calling here.
        bookJsonArray = (JSONArray) jsonObject.opt("booklist");
        TextView tv = (TextView) mGivingBookdialogView.findViewById(R.id.givingbookNumTv);
        // The heading congratulates the user with the number of books received, taken from the
        // array length.
        tv.setText("恭喜！ 获得" + bookJsonArray.length() + "本新书");
        HorizontalListView listView = (HorizontalListView) mGivingBookdialogView.findViewById(R.id.givingBookLv);
        listView.setAdapter(new BaseAdapter() {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A new row is inflated for every position, and the row fills its cover and name
                // from the matching array entry.
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_giving_book, null);
                ImageView bookIv = (ImageView) convertView.findViewById(R.id.givingBookIv);
                TextView bookNameTv = (TextView) convertView.findViewById(R.id.givingBookNameTv);
                JSONObject json = (JSONObject) bookJsonArray.opt(position);
                ImageConfig.displayImage(json.optString("picurl"), bookIv);
                bookNameTv.setText(json.optString("name"));
                return convertView;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public JSONObject getItem(int position) {
                return (JSONObject) bookJsonArray.opt(position);
            }

            @Override
            public int getCount() {
                return bookJsonArray == null ? 0 : bookJsonArray.length();
            }
        });
        mGivingBookdialogView.findViewById(R.id.toShelfBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((TabBarActivity) getActivity()).mTabBarView.selectItem(0);
                mGivingBookDialog.dismiss();
                Toast.makeText(mActivity, getString(R.string.giving_book_text), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void taskFinished(TaskType type, Object result) {
        super.taskFinished(type, result);
        ((TabBarActivity) getActivity()).removeDialog(Dialog_CanntCancel);
        // Every type except TaskType_ChangeMyInfo also closes the profile loading dialog and the
        // upload progress dialog.
        if (type != TaskType.TaskType_ChangeMyInfo) {
            ((BaseActivity) mActivity).removeDialog(Dialog_Normal);
            showUploadImgDialog(false);
        }
        if (type == TaskType.TaskType_ChangeMyInfo) {
            ((BaseActivity) mActivity).removeDialog(Dialog_CanntCancel);
        }
        // A null result changes nothing beyond closing dialogs. An Error shows its message; any
        // other non-JSON object leaves obj null, so the profile and donate cases skip their work.
        if (result != null) {
            if (result instanceof Error) {
                showTipsDialog(null, ((Error) result).getMessage());
            } else {
                JSONObject obj = null;
                if (result instanceof JSONObject) {
                    obj = (JSONObject) result;
                }
                switch (type) {
                    case TaskType_MyInfo:
                    case TaskType_EnterprisePersonal:
                        if (obj != null) {
                            setUserInfo(obj);
                        }
                        break;
                    case TaskType_Donate:
                        // The book list dialog is shown only for a booklist array with at least
                        // one entry; otherwise a toast says no books were given.
                        if (obj != null && !(obj.opt("booklist") == null) && ((JSONArray) obj.opt("booklist")).length()>0) {
                            showDonate(obj);
                        } else {
                            Toast.makeText(getActivity(), getActivity().getString(R.string.no_zen_book), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case TaskType_ChangeMyInfo:
                        // After a TaskType_ChangeMyInfo result the profile is fetched again so the
                        // header shows the server's data.
                        loadUserInfo();
                        break;
                }
            }

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the handler added in onCreate so that MessageManager stops delivering
        // messages to this destroyed fragment.
        MessageManager.getInstance().removeHandler(mHandler);
    }

}
