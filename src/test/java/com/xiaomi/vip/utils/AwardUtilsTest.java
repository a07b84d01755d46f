package com.xiaomi.vip.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.xiaomi.vip.TestHost;
import com.xiaomi.vip.protocol.AwardInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AwardUtilsTest {

    @Test
    public void viewedAwardsAreRecorded() {
        AwardInfo seen = new AwardInfo();
        seen.id = 901;
        AwardInfo other = new AwardInfo();
        other.id = 902;
        List<AwardInfo> shown = Collections.singletonList(seen);
        assertFalse(AwardUtils.areViewedAwards(shown));
        AwardUtils.setViewedAwards(shown);
        assertTrue(TestHost.waitFor(() -> AwardUtils.areViewedAwards(shown), 5000));
        assertFalse(AwardUtils.areViewedAwards(Arrays.asList(seen, other)));
    }
}
