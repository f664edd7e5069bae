/*
 * Checks the second ResponseParser against the state it writes. parseResultList merges message
 * items into the caller's list, parseLogin stores the session in ApiConstants, and parseProfile
 * and parseNotice change UserInfo's static fields only with values the reply carries. Because that
 * state is static, the second test seeds UserInfo first so that untouched values can be seen. The
 * last test shows how parseCode and parseResult read replies that are not JSON.
 */
package com.tordera.loan.net2;

import com.tordera.loan.AppTestCase;
import com.tordera.loan.ui.bean.ApiResult;
import com.tordera.loan.ui.bean.ContentItem;
import com.tordera.loan.ui.bean.UserInfo;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

public class ResponseParserTest extends AppTestCase {

    @Test
    public void messageListsKeepTheirFieldsAndSortByIdAsText() {
        List<ContentItem> items = new ArrayList<>();
        ContentItem shown = new ContentItem();
        shown.id = "5";
        items.add(shown);
        // The item with id 5 that was already in the list stays. Parsed items are added and the
        // whole list is sorted by id as text, so "10" comes before "2" and "5" before "9".
        ApiResult result = ResponseParser.parseResultList("{'code':0,'msg':'ok','data':["
                + "{'id':'9','name':'防骗提醒','brief':'b','url':'http://h/n9','img':'http://h/n9.png','times':'1700000000'},"
                + "{'id':'10','name':'n10','times':'1'},{'id':'2','name':'n2','times':'2'}]}", items);
        assertEquals("0", result.getCode());
        List<String> ids = new ArrayList<>();
        for (ContentItem item : items) {
            ids.add(item.id);
        }
        assertEquals(Arrays.asList("10", "2", "5", "9"), ids);
        ContentItem nine = items.get(3);
        assertEquals("防骗提醒", nine.name);
        assertEquals("http://h/n9", nine.url);
        assertEquals("http://h/n9.png", nine.imageUrl);
        // times is parsed into a long timestamp, and img into imageUrl.
        assertEquals(1700000000L, nine.timestamp);

        List<ContentItem> none = new ArrayList<>();
        // data given as an object instead of an array adds nothing, but the code is still read.
        assertEquals("0", ResponseParser.parseResultList("{'code':0,'data':{}}", none).getCode());
        // A non-zero code adds no items even though data holds one.
        assertEquals("-1", ResponseParser.parseResultList("{'code':-1,'msg':'登录已失效','data':[{'id':'1','times':'1'}]}", none).getCode());
        assertTrue(none.isEmpty());
        // Text that will not parse gives a result whose code is null.
        assertNull(ResponseParser.parseResultList("oops", none).getCode());
    }

    @Test
    public void loginProfileAndCountsKeepWhatTheReplyLacks() {
        UserInfo.nickName = "用户0001";
        UserInfo.phone = "13900000001";
        UserInfo.avatarUrl = "file:///photo.png";
        UserInfo.notificationCount = 3;
        UserInfo.actionCount = 4;

        // A login reply with only a session leaves the seeded counts, name and phone unchanged.
        assertEquals("0", ResponseParser.parseLogin("{'code':0,'data':{'session':'s1'}}").getCode());
        assertEquals("s1", ApiConstants.session);
        assertEquals(3, UserInfo.notificationCount);
        assertEquals(4, UserInfo.actionCount);
        assertEquals("用户0001", UserInfo.nickName);
        assertEquals("13900000001", UserInfo.phone);

        // A refused login exposes msg and keeps s1 as the session, even though this reply carries
        // s2.
        ApiResult refused = ResponseParser.parseLogin("{'code':-2,'msg':'验证码错误','data':{'session':'s2'}}");
        assertEquals("验证码错误", refused.getMessage());
        assertEquals("s1", ApiConstants.session);

        // An empty img does not replace the avatar, while the name is taken.
        ResponseParser.parseProfile("{'code':0,'data':{'img':'','name':'小明','phone':'13900000001'}}");
        assertEquals("file:///photo.png", UserInfo.avatarUrl);
        assertEquals("小明", UserInfo.nickName);
        // With code 1 the img is ignored.
        ResponseParser.parseProfile("{'code':1,'data':{'img':'http://h/a.png'}}");
        assertEquals("file:///photo.png", UserInfo.avatarUrl);

        ResponseParser.parseNotice("{'code':0,'data':{}}");
        assertEquals(3, UserInfo.notificationCount);
        // notice given as a number and act given as a string both end up as ints.
        ResponseParser.parseNotice("{'code':0,'data':{'notice':7,'act':'6'}}");
        assertEquals(7, UserInfo.notificationCount);
        assertEquals(6, UserInfo.actionCount);
    }

    @Test
    public void codesOfJunkReadAsZero() {
        assertEquals(-1, ResponseParser.parseCode("{'code':-1,'msg':'登录已失效'}"));
        // A missing code, an HTML page and an empty string all give 0, the same value a successful
        // reply carries.
        assertEquals(0, ResponseParser.parseCode("{'msg':'no code'}"));
        assertEquals(0, ResponseParser.parseCode("<html>502 Bad Gateway</html>"));
        assertEquals(0, ResponseParser.parseCode(""));
        assertNull(ResponseParser.parseResult("<html>").getCode());
    }
}
