/*
 * Feeds hand-written JSON, written with single quotes, to ResponseParser and checks the models it
 * builds: loan products, update info, the useful flag and new products grouped by hour. The
 * product cases cover images kept only as png or jpg, relative logos joined to the CDN base, tags
 * and colours taken from describe, a rate that will not parse, and download links. The other cases
 * show that missing, non-JSON or wrongly shaped replies give empty or zero results instead of
 * throwing.
 */
package com.tordera.loan.net;

import com.tordera.loan.AppTestCase;
import com.tordera.loan.model.ApplyRecord;
import com.tordera.loan.model.KeyValueList;
import com.tordera.loan.model.LoanProduct;
import com.tordera.loan.model.TimeSlot;
import com.tordera.loan.util.AppUtils;
import com.tordera.loan.util.ServerUrls;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

public class ResponseParserTest extends AppTestCase {

    @Test
    public void productsTakeOnlyPngOrJpgImagesAndDescribeTagsWithTheirColours() {
        List<LoanProduct> list = ResponseParser.parseProductList("{'code':0,'data':{'list':["
                + "{'id':'1','url':'http://h/detail/1','logo':'logo/p1.png','img':'http://cdn.example/ad.jpg','rate':'0.05',"
                + "'describe':[{'content':'放款快','color':'#2fb5ff'},{'content':'下款率高','color':'#ff7f00'}]},"
                + "{'id':'2','url':'http://h/detail/2','img':'banner/b.gif','rate':'abc','tags':[],"
                + "'describe':[{'content':'x','color':'#000000'}],'and_down':'http://h/a.apk',"
                + "'finish_url':'http://h/finish/2'}]}}");

        LoanProduct described = list.get(0);
        // A relative logo path is prefixed with ServerUrls.cdnBaseUrl, while an absolute jpg img
        // URL is kept as it is.
        assertEquals(ServerUrls.cdnBaseUrl + "logo/p1.png", described.getIconUrl());
        assertEquals("http://cdn.example/ad.jpg", described.getImageUrl());
        assertEquals(Arrays.asList("放款快", "下款率高"), described.getTags());
        assertEquals(Arrays.asList("#2fb5ff", "#ff7f00"), described.getTagColors());
        assertEquals(0.05f, described.getInterestRate(), 0);
        assertEquals("http://h/detail/1", described.getUrl());
        // Without and_down the product is not downloadable, so its state is 0 and its url is the
        // detail URL.
        assertEquals(0, described.getDownloadState());

        LoanProduct downloadable = list.get(1);
        // A missing logo and a gif img both come out as empty strings.
        assertEquals("", downloadable.getIconUrl());
        assertEquals("", downloadable.getImageUrl());
        // The second product has a describe entry and an empty tags array, and its tags and
        // colours are both empty.
        assertTrue(downloadable.getTags().isEmpty());
        assertTrue(downloadable.getTagColors().isEmpty());
        // rate "abc" cannot be parsed and reads as 0.
        assertEquals(0f, downloadable.getInterestRate(), 0);
        // With and_down present, the apk link is kept, url takes finish_url instead, and the
        // download state is 1.
        assertEquals("http://h/a.apk", downloadable.getApkUrl());
        assertEquals("http://h/finish/2", downloadable.getUrl());
        assertEquals(1, downloadable.getDownloadState());
    }

    @Test
    public void missingOrMalformedRepliesGiveEmptyResults() {
        assertTrue(ResponseParser.parseProductList("{'code':0}").isEmpty());
        assertTrue(ResponseParser.parseProductList("<html>502</html>").isEmpty());
        // A reply with no list, an HTML page and a top-level array each give an empty list.
        assertTrue(ResponseParser.parseProductList("[{'id':'1'}]").isEmpty());
        // The number 5 in the list is dropped, and product 3 after it is lost too: only the entry
        // before the bad element is returned.
        List<LoanProduct> partial = ResponseParser.parseProductList("{'data':{'list':[{'id':'1'},5,{'id':'3'}]}}");
        assertEquals(1, partial.size());
        assertEquals("1", partial.get(0).getProductId());

        // is_force 1 reads as true, a missing is_force as false, and unparsable text gives version
        // code 0.
        ApplyRecord forced = ResponseParser.parseUpdateInfo("{'data':{'code':2,'download':'http://h/u.apk','is_force':1}}");
        assertEquals(2, forced.getVersionCode());
        assertEquals("http://h/u.apk", forced.getDownloadUrl());
        assertTrue(forced.isForce());
        assertFalse(ResponseParser.parseUpdateInfo("{'data':{'code':2}}").isForce());
        assertEquals(0, ResponseParser.parseUpdateInfo("oops").getVersionCode());

        // useful false and a missing useful both read as false.
        assertFalse(ResponseParser.parseUseful("{'data':{'useful':false}}"));
        assertFalse(ResponseParser.parseUseful("{'code':0}"));
    }

    @Test
    public void newProductHoursPast24AreSkippedAndTheRestOrderedByTime() {
        // The keys under data are hours. "25" is past 24 and skipped, "num" is not an hour, and
        // the rest come out ordered as 0, 9, 14, each slot counting its own products, including
        // the empty hour 0.
        String json = "{'data':{'14':[{'id':'1'},{'id':'2'}],'25':[{'id':'3'}],'num':{'total':4},"
                + "'9':[{'id':'4'}],'0':[]}}";
        List<KeyValueList<TimeSlot, LoanProduct>> today = ResponseParser.parseEnterList(json, 1);
        assertEquals(3, today.size());
        String[] hours = {"0", "9", "14"};
        int[] counts = {0, 1, 2};
        for (int i = 0; i < hours.length; i++) {
            // Slot timestamps are in seconds, parseHourToMillis divided by 1000.
            assertEquals(AppUtils.parseHourToMillis(hours[i]) / 1000, today.get(i).getKey().getTimestamp());
            assertEquals(counts[i], today.get(i).getKey().getProductCount());
            assertEquals(counts[i], today.get(i).getValues().size());
        }
        assertEquals("4", today.get(1).getValues().get(0).getProductId());

        // The second argument 2 instead of 1 moves each slot one day later, 86400 seconds.
        List<KeyValueList<TimeSlot, LoanProduct>> tomorrow = ResponseParser.parseEnterList(json, 2);
        assertEquals(today.get(2).getKey().getTimestamp() + 86400, tomorrow.get(2).getKey().getTimestamp());
        // code -1 with null data gives an empty list.
        assertTrue(ResponseParser.parseEnterList("{'code':-1,'data':null}", 1).isEmpty());
    }
}
