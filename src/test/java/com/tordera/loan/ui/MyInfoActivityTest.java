/*
 * Walks a signed-in user through the My Info screen, which opens from the icon on the fourth main
 * tab. The first test checks the default nickname. It then drives EditNameActivity and
 * NameEditModel through blank, padded and special-character names, and reads back the
 * user/userName requests to see what was sent and how it was signed. It ends by logging out. The
 * second test grants the camera permission and picks the first dialog choice. It then feeds back
 * results for the capture intent and the crop intent, and expects the cropped file to become
 * UserInfo.avatarUrl.
 */
package com.tordera.loan.ui;

import android.Manifest;
import android.app.Activity;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.tordera.loan.AppTestCase;
import com.tordera.loan.R;
import com.tordera.loan.camera.CameraHelper;
import com.tordera.loan.image.DateUtil;
import com.tordera.loan.image.PrefsUtil;
import com.tordera.loan.net2.ApiConstants;
import com.tordera.loan.ui.bean.UserInfo;
import com.tordera.loan.ui.model.NameEditModel;
import com.tordera.loan.ui2.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MyInfoActivityTest extends AppTestCase {

    @Test
    public void showsTheProfileRenamesTheUserAndLogsOut() {
        String phone = newPhone();
        MyInfoActivity info = openMyInfo(phone);
        TextView nick = info.findViewById(R.id.myInfo_nickName);
        // The default nickname is 用户 followed by the phone number from index 7 on, which for an
        // 11-digit number is its last four digits.
        waitUntil("the profile", () -> "用户".concat(phone.substring(7)).equals(nick.getText().toString()));
        assertEquals(phone, ((TextView) info.findViewById(R.id.myInfo_account)).getText().toString());

        ((View) nick.getParent()).performClick();
        EditNameActivity edit = follow(info, EditNameActivity.class);
        EditText name = edit.findViewById(R.id.editName_edit);
        assertEquals(nick.getText().toString(), name.getText().toString());
        // Requests before this count are ignored, so the indexes used with callsOf below start at
        // this rename flow.
        int since = callCount();
        name.setText("  ");
        edit.findViewById(R.id.theme_save).performClick();
        settle(300);
        // A name of only spaces is stopped on the screen itself: no rename request goes out.
        assertTrue(callsOf("user/userName", since).isEmpty());
        // Calling the model directly skips the screen's check. This call is request 0, as the
        // index 1 below shows, and it ends in the refusal toast with the editor still open.
        new NameEditModel(edit).asCallback().onSubmit(edit.findViewById(R.id.eidtName_spin_kit), " ");
        waitUntil("the refusal", () -> "昵称不能为空".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertFalse(edit.isFinishing());
        name.setText(" 小明 ");
        edit.findViewById(R.id.theme_save).performClick();
        waitUntil("the rename", edit::isFinishing);
        // The spaces around the typed name are not in the sent name.
        assertTrue(callsOf("user/userName", since).get(1).contains("name=小明&"));
        // The test resumes My Info by hand before expecting the new nickname to show.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(info);
        waitUntil("the new name", () -> "小明".equals(nick.getText().toString()));
        new NameEditModel(edit).asCallback().onSubmit(edit.findViewById(R.id.eidtName_spin_kit), "C++");
        waitUntil("the name with pluses", () -> callsOf("user/userName", since).size() == 3);
        // Captures the sent name, its signature and its timestamp from request 2, the one for C++.
        Matcher sent = Pattern.compile("name=(.*)&sign=(\\w+)&timeStr=(\\d+)").matcher(callsOf("user/userName", since).get(2));
        assertTrue(sent.find());
        // The signature must equal DateUtil.sign over the session, the name exactly as it appears
        // in the request, the app key and the timestamp, so the plus signs are signed in the form
        // they are sent.
        assertEquals(DateUtil.sign(ApiConstants.session, sent.group(1), ApiConstants.appKey, sent.group(3)), sent.group(2));
        new NameEditModel(edit).asCallback().onSubmit(edit.findViewById(R.id.eidtName_spin_kit), "100%");
        waitUntil("the name with a percent sign", () -> callsOf("user/userName", since).size() == 4);
        // The percent sign is sent as typed.
        assertTrue(callsOf("user/userName", since).get(3).contains("name=100%&"));

        // Kept because logout sets ApiConstants.session to null, yet the logout request must carry
        // the old value as keyword.
        String session = ApiConstants.session;
        info.onExitClick(null);
        waitUntil("the logout", () -> ApiConstants.session == null);
        assertTrue(callsOf("Login/logout", since).get(0).contains("keyword=" + session));
        // Logout also empties the stored session preference.
        assertEquals("", PrefsUtil.getPref(info, "session"));
    }

    @Test
    public void takesTheAvatarWithTheCameraAndCropsIt() {
        MyInfoActivity info = openMyInfo(newPhone());
        ShadowActivity screen = shadowOf(info);
        View headRow = (View) info.findViewById(R.id.myInfo_head).getParent();

        // With the permission already granted, the tap goes straight to the photo source dialog.
        shadowOf(info.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        headRow.performClick();
        takePhoto();
        ShadowActivity.IntentForResult camera = screen.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        screen.receiveResult(camera.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult crop = screen.getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The crop works on the very file the camera was told to write, passed as the crop
        // intent's data.
        assertEquals(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.intent.getData());
        screen.receiveResult(crop.intent, Activity.RESULT_OK, null);

        // A fresh CameraHelper yields the same imagePath, and the avatar URL must be that path as
        // a file Uri.
        String photo = new CameraHelper(info).imagePath;
        assertEquals(Uri.fromFile(new File(photo)).toString(), UserInfo.avatarUrl);
    }

    private MyInfoActivity openMyInfo(String phone) {
        MainActivity main = signIn(phone);
        openTab(main, 3).findViewById(R.id.im_icon).performClick();
        return follow(main, MyInfoActivity.class);
    }

    private static void takePhoto() {
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Item 0 of the latest dialog must be 拍照 (take photo) before it is clicked.
        assertEquals("拍照", items.getItemAtPosition(0));
        items.performItemClick(null, 0, 0);
    }
}
