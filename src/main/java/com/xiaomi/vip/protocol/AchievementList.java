/*
 * Wraps the array of badge records and answers queries over it: splitting it into owned and
 * unowned lists, finding a badge by id, and replacing a record in place. Every lookup goes through
 * findOfSameSource, which scans the owned list first and then the unowned list, comparing only
 * badgeId. The filtered lists are rebuilt on each call, so they are snapshots, while getAll is a
 * fixed-size view backed by the array.
 */
package com.xiaomi.vip.protocol;

import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.ProtoUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * 成就数据列表的容器
 */
public class AchievementList implements IProtocol {

    public Achievement[] clientBadgeResult;

    public List<Achievement> getOwned() {
        return getOwned(true);
    }

    public List<Achievement> getUnOwned() {
        return getOwned(false);
    }

    /**
     * Elements must be non-null because each one's owned field is read; a null or empty array
     * yields an empty list, never null.
     */
    public List<Achievement> getOwned(boolean owned) {
        List<Achievement> ret = new ArrayList<Achievement>();
        if (ContainerUtil.hasData(clientBadgeResult)) {
            for (Achievement e : clientBadgeResult) {
                if (ProtoUtils.intAsBool(e.owned) == owned) {
                    ret.add(e);
                }
            }
        }
        return ret;
    }

    public List<Achievement> getAll() {
        // Arrays.asList gives a view, so writes through it change clientBadgeResult, and adding or
        // removing throws.
        return clientBadgeResult == null ? null : Arrays.asList(clientBadgeResult);
    }

    public void updateElement(Achievement e) {
        Achievement of = findOfSameSource(e, null);
        if (of != null) {
            for (int i = 0, n = ContainerUtil.getSize(clientBadgeResult); i < n; i++) {
                // Compared by reference, so every slot holding the found record is replaced; when
                // no record shares the badgeId, nothing changes and e is not added.
                if (clientBadgeResult[i] == of) {
                    clientBadgeResult[i] = e;
                }
            }
        }
    }

    public Achievement findOfSameId(long id, boolean[] owned) {
        // A throwaway record carrying only the id is enough, because matching looks at badgeId
        // alone.
        Achievement a2 = new Achievement();
        a2.badgeId = id;
        return findOfSameSource(a2, owned);
    }

    public Achievement findOfSameSource(Achievement e, boolean[] owned) {
        Achievement ret = findInList(getOwned(), e);
        boolean isOwned;
        if (ret != null) {
            isOwned = true;
        } else {
            ret = findInList(getUnOwned(), e);
            isOwned = false;
        }
        // owned[0] is set only on a match and only when the caller passed a non-empty array; on a
        // miss it keeps its old value.
        if (ret != null && ContainerUtil.getSize(owned) > 0) {
            owned[0] = isOwned;
        }
        return ret;
    }

    private static Achievement findInList(List<Achievement> achievements, Achievement achievement) {
        if (!ContainerUtil.isEmpty(achievements)) {
            Iterator<Achievement> iterator = achievements.iterator();
            while (iterator.hasNext()) {
                Achievement e = iterator.next();
                if (Achievement.isSameSource(e, achievement)) {
                    return e;
                }
            }
        }
        return null;
    }
}
