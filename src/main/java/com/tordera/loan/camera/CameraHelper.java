package com.tordera.loan.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Base64;

import com.tordera.loan.net2.ApiConstants;
import com.tordera.loan.ui.bean.UserInfo;
import com.tordera.loan.util.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Takes a picture from the camera or the album, then crops it. All three steps end in the
 * activity's onActivityResult: album ApiConstants.codeAlbum, camera codeCamera, crop
 * codeCrop. Missing permissions are asked for first: storage under codeStoragePermission, camera
 * under codeCameraPermission; the activity continues once they are granted.
 */
public class CameraHelper {

    private Context context;
    private AlertDialog popup;
    private boolean squareCrop;

    /**
     * The picture being taken or cropped.
     */
    public String imagePath;
    /**
     * Set once the camera, or the album, has been opened after its permission was granted.
     */
    public boolean cameraPending = false;
    public boolean albumPending = false;

    public CameraHelper(Context context) {
        this.context = context;
        imagePath = AppUtils.getDiskCacheDir(context) + "photo.png";
    }

    /**
     * Offers camera and album. Type 0 picks an avatar, cropped square; type 1 a picture for a web
     * page, cropped freely.
     */
    public void showPopup(int type, String title) {
        squareCrop = type == 0;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.setItems(new String[]{"拍照", "从相册选择"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    cameraPending = false;
                    if (granted(Manifest.permission.CAMERA, ApiConstants.codeCameraPermission)) {
                        takePhoto();
                    }
                } else {
                    albumPending = false;
                    if (granted(Manifest.permission.WRITE_EXTERNAL_STORAGE, ApiConstants.codeStoragePermission)) {
                        goAlbum();
                    }
                }
            }
        });
        builder.setNegativeButton("取消", null);
        popup = builder.show();
    }

    private boolean granted(String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions((Activity) context, new String[]{permission}, requestCode);
        return false;
    }

    public void dismissPopup() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }

    public void goAlbum() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        ((Activity) context).startActivityForResult(intent, ApiConstants.codeAlbum);
    }

    public void takePhoto() {
        File file = new File(imagePath);
        file.getParentFile().mkdirs();
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, "com.tordera.loan.fileProvider", file);
        } else {
            uri = Uri.fromFile(file);
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        ((Activity) context).startActivityForResult(intent, ApiConstants.codeCamera);
    }

    /**
     * Crops the picture behind a content uri, written back in place.
     */
    public void cropForAndroidN(Uri uri) {
        Intent intent = cropIntent(uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        ((Activity) context).startActivityForResult(intent, ApiConstants.codeCrop);
    }

    /**
     * Crops the picture behind a file uri, written back in place.
     */
    public void startPhotoCrop(Uri uri) {
        ((Activity) context).startActivityForResult(cropIntent(uri), ApiConstants.codeCrop);
    }

    private Intent cropIntent(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        if (squareCrop) {
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
        }
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
        return intent;
    }

    /**
     * The cropped picture becomes the avatar.
     */
    public void handleCropResult(Intent data) {
        keepReturnedPicture(data);
        UserInfo.avatarUrl = Uri.fromFile(new File(imagePath)).toString();
        dismissPopup();
    }

    /**
     * The cropped picture as Base64 text, "" when it can't be read.
     */
    public String getPicBase64(Intent data) {
        keepReturnedPicture(data);
        File file = new File(imagePath);
        byte[] bytes = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int read = 0;
            while (read < bytes.length) {
                read += in.read(bytes, read, bytes.length - read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * A cropper that hands the picture back in the result instead of writing the output file.
     */
    private void keepReturnedPicture(Intent data) {
        Bitmap bitmap = data == null ? null : data.getParcelableExtra("data");
        if (bitmap != null) {
            try (FileOutputStream out = new FileOutputStream(imagePath)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
