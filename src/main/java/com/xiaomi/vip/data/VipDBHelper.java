/*
 * Single database helper for phone levels and award package ids. Its DAOs are created lazily and
 * held through soft references, so they are rebuilt after the garbage collector clears them, each
 * bound to the helper's writable database when created.
 */
package com.xiaomi.vip.data;

import android.database.sqlite.SQLiteDatabase;

import com.xiaomi.vip.data.defs.AwardPackageID;
import com.xiaomi.vip.dbutils.ObjectDBHelper;
import com.xiaomi.vip.dbutils.ObjectDao;
import com.xiaomi.vip.protocol.PhoneLevel;
import com.xiaomi.vip.utils.ContainerUtil;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class VipDBHelper extends ObjectDBHelper {
    private static final String Name = "vip_database";
    private static final int Version = 2;

    private SoftReference<PhoneLevelDao> mPhoneLevelDaoCache;
    private SoftReference<AwardDao> mAwardDaoCache;

    private VipDBHelper() {
        super(Name, Version, PhoneLevel.class, AwardPackageID.class);
        mPhoneLevelDaoCache = new SoftReference<>(null);
        mAwardDaoCache = new SoftReference<>(null);
    }

    /**
     * Holder idiom: the helper is built on first call, and JVM class initialization keeps it to
     * one instance.
     */
    public static VipDBHelper instance() {
        return Holder.helper;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.onUpgrade(db, oldVersion, newVersion);
        // After the base upgrade step, onCreate runs again for the registered classes.
        onCreate(db);
    }

    PhoneLevelDao getPhoneLevelDao() {
        // The referent may be cleared at any moment, so it is read once into a local and rebuilt
        // if gone; callers may get different DAO instances over time.
        PhoneLevelDao dao = mPhoneLevelDaoCache.get();
        if (dao == null) {
            dao = new PhoneLevelDao();
            dao.setDatabase(getWritableDatabase());
            mPhoneLevelDaoCache = new SoftReference<>(dao);
        }
        return dao;
    }

    public AwardDao getAwardDao() {
        AwardDao dao = mAwardDaoCache.get();
        if (dao == null) {
            dao = new AwardDao();
            dao.setDatabase(getWritableDatabase());
            mAwardDaoCache = new SoftReference<>(dao);
        }
        return dao;
    }

    private static class Holder {
        static final VipDBHelper helper = new VipDBHelper();
    }

    public static class AwardDao extends ObjectDao<AwardPackageID> {

        public AwardDao() {
            super(AwardPackageID.class);
        }

        public boolean containsAll(List<AwardPackageID> list) {
            // An empty list counts as contained. Otherwise it is true when the query returns at
            // least as many rows as the list has entries, e.g. three ids and three matching rows.
            return ContainerUtil.isEmpty(list) || ContainerUtil.getSize(query(list)) >= ContainerUtil.getSize(list);
        }
    }

    public static class PhoneLevelDao extends ObjectDao<PhoneLevel> {
        PhoneLevelDao() {
            super(PhoneLevel.class);
        }

        public PhoneLevel query(String phoneNumber) {
            // A PhoneLevel with only phone set serves as the query template; the first result is
            // returned, or null if there is none.
            PhoneLevel pl = new PhoneLevel();
            pl.phone = phoneNumber;
            List<PhoneLevel> list = query(pl);
            return (list != null &&  list.size() > 0) ? list.get(0) : null;
        }

        public void delete(String phoneNumber) {
            PhoneLevel pl = new PhoneLevel();
            pl.phone = phoneNumber;
            delete(pl);
        }

        public List<PhoneLevel> queryLevels(Collection<String> numberList) {
            List<PhoneLevel> plList = new ArrayList<>();
            // One template per number, all passed in a single query call.
            for (String number : numberList) {
                PhoneLevel pl = new PhoneLevel();
                pl.phone = number;
                plList.add(pl);
            }
            return query(plList);
        }
    }
}
