/*
 * Checks that ActionSender signs every action request and drops a send only when it immediately
 * repeats one with three values. The test signs in with a fresh phone, notes the backend's call
 * count, fires six sends, then parses each later Api/index call into parameters. Each call is
 * checked for session keyword, signature and per-action fields, and calls are counted by actId.
 */
package com.tordera.loan.api;

import com.tordera.loan.AppConfig;
import com.tordera.loan.AppTestCase;
import com.tordera.loan.image.DateUtil;
import com.tordera.loan.net2.ApiConstants;

import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;

public class ActionSenderTest extends AppTestCase {

    @Test
    public void signsEveryActionAndDropsOnlyAnImmediateRepeatOfOneWithThreeValues() {
        String phone = newPhone();
        signIn(phone);
        int since = callCount();
        ActionSender.sendAction("3005", "12", phone, "2");
        ActionSender.sendAction("3005", "12", phone, "2");
        ActionSender.sendAction("1009", "device-9", phone);
        ActionSender.sendAction("3005", "12", phone, "2");
        ActionSender.sendAction("9902", phone);
        ActionSender.sendAction("9902", phone);
        // Five calls arrive in the expected case: three of 3005 minus the dropped one, one of 1009
        // and two of 9902.
        waitUntil("the actions", () -> callsOf("Api/index", since).stream().filter(c -> c.contains(phone)).count() >= 5);
        // The extra settle gives a repeat that should have been dropped time to arrive, so the
        // counts below catch it instead of missing it.
        settle(300);

        Map<String, Integer> counts = new HashMap<>();
        for (String call : callsOf("Api/index", since)) {
            Map<String, String> p = params(call);
            // The phone can come back under phone or pid depending on the action, so either marks
            // a call as this test's; other traffic is skipped.
            if (!phone.equals(p.get("phone")) && !phone.equals(p.get("pid"))) {
                continue;
            }
            counts.merge(p.get("actId"), 1, Integer::sum);
            assertEquals(ApiConstants.session, p.get("keyword"));
            // The expected sign is DateUtil.sign over these fields in this fixed order, with the
            // channel, platform "android", session and app key, so any change in order or fields
            // on the app side fails here.
            assertEquals(DateUtil.sign(p.get("actId"), AppConfig.channel, p.get("deviceId"), "android", ApiConstants.session,
                    p.get("phone"), p.get("pid"), ApiConstants.appKey, p.get("subAct"), p.get("timeStr")), p.get("sign"));
            if (p.get("actId").equals("3005")) {
                assertEquals("12", p.get("pid"));
                assertEquals("2", p.get("subAct"));
            } else if (p.get("actId").equals("1009")) {
                assertEquals("device-9", p.get("deviceId"));
            }
        }
        // Worked count: 3005 goes out at the first, second and fourth sends; the second repeats
        // the first immediately and is dropped, the fourth follows 1009 and is kept, giving 2.
        // 9902 has one value, so both back-to-back sends count.
        assertEquals(Integer.valueOf(2), counts.get("3005"));
        assertEquals(Integer.valueOf(1), counts.get("1009"));
        assertEquals(Integer.valueOf(2), counts.get("9902"));
    }

    /**
     * Takes everything after the first space as a query string and splits it on '&' and the first
     * '='; every pair must hold an '=', and values stay as received, without URL decoding.
     */
    private static Map<String, String> params(String call) {
        Map<String, String> params = new HashMap<>();
        for (String pair : call.substring(call.indexOf(' ') + 1).split("&")) {
            int eq = pair.indexOf('=');
            params.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return params;
    }
}
