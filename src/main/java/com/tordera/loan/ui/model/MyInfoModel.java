/*
 * Drives the profile screen: fetching and showing account details, logging out, and changing the
 * avatar. Each server call builds a signed parameter map and sends it through HttpRequestTask with
 * the Activity context. The avatar flow runs through photoHelper: a popup leads to camera or
 * album, and results return to onActivityResult. An album pick is copied to photoHelper.imagePath,
 * and both paths then crop that file with a request chosen by API level before handleCropResult
 * takes the crop. detach sets a flag that later callbacks and actions check.
 */
package com.tordera.loan.ui.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tordera.loan.R;
import com.tordera.loan.ui.bean.ApiResult;
import com.tordera.loan.ui.bean.UserInfo;
import com.tordera.loan.camera.CameraHelper;
import com.tordera.loan.ui.contract.MyInfoView;
import com.tordera.loan.net2.ApiConstants;
import com.tordera.loan.net2.HttpRequestTask;
import com.tordera.loan.net2.ResponseCallback;
import com.tordera.loan.net2.ResponseParser;
import com.tordera.loan.image.DateUtil;
import com.tordera.loan.image.PrefsUtil;
import com.tordera.loan.util.Logger;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MyInfoModel implements MyInfoView {

    private String tag = "MyInfoModel";
    private Context context;
    /**
     * Guards logout against overlapping requests; it is set when one is sent and cleared in both
     * callbacks.
     */
    private boolean loggingOut = false;
    /**
     * Holds imagePath, the file the crop reads after either camera or album, plus the camera and
     * album pending flags.
     */
    private CameraHelper photoHelper = null;
    /**
     * Set by detach(). After that, callbacks stop touching views, actions do nothing and the
     * is...Pending checks return true.
     */
    private boolean detached = false;

    public MyInfoModel(Context context) {
        this.context = context;
        photoHelper = new CameraHelper(this.context);
    }

    @Override
    public void showUserInfo(final TextView accountText, final TextView nickText, final ImageView avatar) {
        String timeStr = DateUtil.getTimeStr();
        Map<String, String> map = new HashMap<>();
        map.put("TYPE", "user/userInfo?");
        map.put("keyword", ApiConstants.session);
        map.put("timeStr", timeStr);
        // The profile request signs session, app key and time with no extra fields.
        map.put("sign", DateUtil.sign(ApiConstants.session, ApiConstants.appKey, timeStr));
        HttpRequestTask.send((Activity) context, map, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                ApiResult result = ResponseParser.parseProfile(response);

                if (!TextUtils.equals(result.getCode(), "0")) {
                    Toast.makeText(context, result.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The check comes after the error toast, so a failed reply still toasts after
                // detach, but the views are left alone.
                if (detached) return;
                // An empty or null phone or nickname shows the R.string.none text instead.
                accountText.setText(TextUtils.isEmpty(UserInfo.phone) ? context.getString(R.string.none) : UserInfo.phone);
                nickText.setText(TextUtils.isEmpty(UserInfo.nickName) ? context.getString(R.string.none) : UserInfo.nickName);
                // No load starts for an empty avatarUrl, so the view keeps its current image; a
                // failed load shows head_default.
                if (!TextUtils.isEmpty(UserInfo.avatarUrl))
                    Picasso.with(context).load(UserInfo.avatarUrl).error(R.mipmap.head_default).into(avatar);
            }

            @Override
            public void onError(int code, String message) {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void logout() {
        if (loggingOut) return;
        loggingOut = true;
        String timeStr = DateUtil.getTimeStr();
        Map<String, String> map = new HashMap<>();
        map.put("TYPE", "Login/logout?");
        map.put("keyword", ApiConstants.session);
        map.put("timeStr", timeStr);
        map.put("sign", DateUtil.sign(ApiConstants.session, ApiConstants.appKey, timeStr));
        HttpRequestTask.send((Activity) context, map, new ResponseCallback() {
            @Override
            public void onSuccess(String response) {
                // Cleared before parsing, so a rejected or failed reply still allows another try.
                loggingOut = false;

                ApiResult result = ResponseParser.parseResult(response);

                if (!TextUtils.equals(result.getCode(), "0")) {
                    Toast.makeText(context, result.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Only a "0" reply clears the session, both in memory and in the stored "session"
                // preference; the screen itself is not closed here.
                ApiConstants.session = null;
                PrefsUtil.putPref(context, "session", null);
            }

            @Override
            public void onError(int code, String message) {
                loggingOut = false;
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onHeadImgClick(View view) {
        if (photoHelper == null || detached) return;
        String title = context.getResources().getString(R.string.changeHead); //更换头像
        photoHelper.showPopup(0, title);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The codeAlbum branch handles a picked image URI, codeCamera starts cropping
        // photoHelper.imagePath, and codeCrop hands data to handleCropResult.
        if (requestCode == ApiConstants.codeAlbum && data != null) {
            Uri originalUri = data.getData();
            String[] proj = {MediaStore.Images.Media.DATA};
            assert originalUri != null;
            Cursor cursor = context.getContentResolver().query(originalUri, proj, null, null, null);
            assert cursor != null;
            // Only the first row is read; the query asks for the single DATA column.
            cursor.moveToFirst();
            // The picked file is copied to photoHelper.imagePath; copyFile starts the crop only if
            // the copy completes. A picked item with no file path, e.g. a cloud-backed one, is not
            // copied.
            String imagePath = cursor.getString(cursor.getColumnIndex(proj[0]));
            if (imagePath != null) {
                File file = new File(imagePath);
                copyFile(file, new File(photoHelper.imagePath), true);
            }
            cursor.close();
        } else if (requestCode == ApiConstants.codeCamera) {
            startCrop();
        } else if (requestCode == ApiConstants.codeCrop) {
            photoHelper.handleCropResult(data);
        }
    }

    /**
     * Picks the crop request by API level. From M upward it calls cropForAndroidN, with a
     * FileProvider content URI on N and later or a file URI on M; below M it calls startPhotoCrop
     * with a file URI.
     */
    private void startCrop() {

        Logger.logInfoTag("-------------0", photoHelper.imagePath);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Uri uri;
            File file = new File(photoHelper.imagePath);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//判断手机的版本是否是安卓7.0之后
                // N and later throw FileUriExposedException when a file URI is passed to another
                // app, so a content URI from FileProvider is used.
                uri = FileProvider.getUriForFile(context, "com.tordera.loan.fileProvider", file);
            } else {
                uri = Uri.fromFile(file);
            }
            photoHelper.cropForAndroidN(uri);
        } else {
            Uri photoURI = Uri.fromFile(new File(photoHelper.imagePath));
            photoHelper.startPhotoCrop(photoURI);
        }
    }

    /**
     * Copies sourceFile to targetFile in 1 KB chunks and starts the crop only once the copy
     * finishes without an IOException. A missing, non-regular or unreadable source returns
     * silently with no crop. The target's parent folders are created first, and with isAdd true an
     * existing target is deleted before writing.
     */
    private void copyFile(File sourceFile, File targetFile, Boolean isAdd) {
        if (!sourceFile.exists()) return;
        if (!sourceFile.isFile()) return;
        if (!sourceFile.canRead()) return;
        if (!targetFile.getParentFile().exists()) {
            targetFile.getParentFile().mkdirs();
        }
        if (targetFile.exists() && isAdd) {
            targetFile.delete();
        }
        try (FileInputStream fileInputStream = new FileInputStream(sourceFile);
             FileOutputStream fileOutputStream = new FileOutputStream(targetFile)) {
            byte[] buffer = new byte[1024];
            int byteread = 0;
            // read returns -1 at end of stream, ending the loop; e.g. a 2500-byte file is written
            // as 1024, 1024 and 452 bytes.
            while ((byteread = fileInputStream.read(buffer)) > 0) {
                fileOutputStream.write(buffer, 0, byteread);
            }
            fileInputStream.close();
            fileOutputStream.close();
            startCrop();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void goAlbum() {
        // A null photoHelper is treated the same as being detached.
        if (photoHelper == null || detached) return;
        photoHelper.goAlbum();
    }

    @Override
    public void takePhoto() {
        if (photoHelper == null || detached) return;
        photoHelper.takePhoto();
    }

    @Override
    public void setCameraPending(boolean pending) {
        if (photoHelper == null || detached) return;
        photoHelper.cameraPending = pending;
    }

    @Override
    public void setAlbumPending(boolean pending) {
        if (photoHelper == null || detached) return;
        photoHelper.albumPending = pending;
    }

    @Override
    public boolean isCameraPending() {
        // Returns true, not false, when photoHelper is missing or the model is detached.
        return photoHelper == null || detached || photoHelper.cameraPending;
    }

    @Override
    public boolean isAlbumPending() {
        return photoHelper == null || detached || photoHelper.albumPending;
    }

    @Override
    public void detach() {
        detached = true;
    }

    public MyInfoView asView() {
        return this;
    }
}
