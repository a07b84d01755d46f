/*
 * Walks every nested class of R by reflection. For each field it asks the packaged resources for
 * the id registered under the same type and name, and requires that id to equal the R value.
 */
package com.xiaomi.vip;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/**
 * Every packaged resource must sit at the number that the given R.java names for it.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    @Test
    public void packagedResourcesKeepTheirRJavaIds() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        for (Class<?> type : R.class.getClasses()) {
            // styleable holds int[] fields, and getInt on those would throw.
            if (type.getSimpleName().equals("styleable")) {
                continue;
            }
            for (Field field : type.getFields()) {
                // The fields are static, so the instance argument is null.
                int rId = field.getInt(null);
                int packaged = res.getIdentifier(field.getName(), type.getSimpleName(), "com.xiaomi.vip");
                if (packaged == 0) {
                    // names with '.' in the resource appear with '_' in R
                    packaged = res.getIdentifier(field.getName().replace('_', '.'), type.getSimpleName(),
                            "com.xiaomi.vip");
                }
                // An id of 0 under both names means the resource is not packaged, and such fields
                // are skipped rather than failed.
                if (packaged != 0) {
                    assertEquals(type.getSimpleName() + "/" + field.getName(), rId, packaged);
                }
            }
        }
    }
}
