/*
 * Checks JsonParser's mapping in both directions using plain JUnit, without Robolectric. A private
 * back-link is not serialized, and inherited fields are filled. Integers inside an Object array
 * stay Integer and serialize back unchanged. A map field takes its value type from its generic
 * declaration.
 */
package com.xiaomi.vip.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.xiaomi.vip.ui.web.RequestData;

import org.junit.Test;

/**
 * The mapping rules the task cache, the rank pages, the settings and the web bridge rest on.
 */
public class JsonParserTest {

    @Test
    public void transientInheritedAndHiddenFieldsAreFilled() {
        TaskInfo task = new TaskInfo();
        task.id = 7;
        task.cExt = new TaskExtInfo();
        task.cExt.app = "com.example.app";
        task.setParent(task); // private back-link, must not be followed
        // A task whose parent points to itself is written to a JSON object and parsed back; the id
        // and nested ext survive while getParent comes back null.
        TaskInfo cached = JsonParser.parseJsonObject(JsonParser.toJsonObject(task), TaskInfo.class);
        assertEquals(7, cached.id);
        assertEquals("com.example.app", cached.cExt.app);
        assertNull(cached.getParent());

        // The unknown key "x" is ignored. totalCount must read 3 both through the subclass getter
        // and through the RankInfo-typed field, so the value reaches whatever field each of them
        // refers to.
        RankInfo weekly = JsonParser.parseJsonObject("{\"updateTimeStamp\":5,\"totalCount\":3,\"x\":1}",
                WeeklyScoreRankResult.class);
        assertEquals(5, weekly.updateTimeStamp);
        assertEquals(3, ((WeeklyScoreRankResult) weekly).getTotalCount());
        assertEquals(3, weekly.totalCount);
    }

    @Test
    public void integersStayIntegersAndGenericMapsAreTyped() {
        RequestData req = JsonParser.parseJsonObject("{\"type\":\"T\",\"args\":[1, \"a\", 2.5]}", RequestData.class);
        // The number 1 becomes an Integer, not a Long or Double, while 2.5 stays fractional;
        // writing back drops the space and keeps the original order.
        assertEquals(Integer.valueOf(1), req.args[0]);
        assertEquals("{\"type\":\"T\",\"args\":[1,\"a\",2.5]}", JsonParser.toJson(req));

        SettingsInfo settings = JsonParser.parseJsonObject("{\"userSettingMap\":{\"k\":true}}", SettingsInfo.class);
        assertTrue(settings.userSettingMap.get("k"));
        // A JSON array given for an object type yields null rather than throwing.
        assertNull(JsonParser.parseJsonObject("[1]", SettingsInfo.class));
    }
}
