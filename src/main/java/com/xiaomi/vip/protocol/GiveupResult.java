/*
 * Adds an availability flag to the updated-task result; toString prints the flag first, then the
 * parent's form.
 */
package com.xiaomi.vip.protocol;

public class GiveupResult extends CommonTaskResult {
    public boolean available;

    @Override
    public String toString() {
        return "GiveupResult{" +
                "available=" + available +
                "}" + super.toString();
    }
}
