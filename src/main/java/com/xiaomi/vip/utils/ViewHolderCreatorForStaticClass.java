/*
 * Builds list holders of a static nested or top-level class by reflection. It looks for a
 * constructor taking a View, then a no-argument one, makes it accessible and caches it. Later
 * calls reuse the cached constructor instead of searching again. A class reported as inner still
 * takes this path after an error log.
 */
package com.xiaomi.vip.utils;

import android.view.View;

import com.xiaomi.vip.ui.BaseListAdapter;

import java.lang.reflect.Constructor;

/**
 * if the class is an static inner class & outer class like this
 * <pre>
 *     public class A {
 *          public class B{}
 *          public static class C{}
 *     }
 * </pre>
 *
 */
public class ViewHolderCreatorForStaticClass implements BaseListAdapter.IHolderFactory{

    private Constructor<?> constructorWithViewArg;
    private Constructor<?> constructor;
    private final Class<?> holderClass;

    public ViewHolderCreatorForStaticClass(Class<?> cls) {
        this.holderClass = cls;
        if (ReflectionUtils.isInnerClass(cls)) {
            MvLog.error(this, "%s is inner class", cls);
        }
    }

    @Override
    public boolean isHolderInstance(Object holder) {
        return holderClass.isInstance(holder);
    }

    @Override
    public Object createHolder(View converView) {
        Object instance = null;
        // A cached constructor that throws is logged and the next option is tried, ending in a
        // fresh lookup.
        if (constructorWithViewArg != null) {
            try {
                instance = constructorWithViewArg.newInstance(converView);
                return instance;
            } catch (Exception e) {
                MvLog.error(this, "Unexpected ctr with one arg: failed to construct instance of %s, for %s", holderClass, e);
            }
        }

        if (constructor != null) {
            try {
                instance = constructor.newInstance();
                return instance;
            } catch (Exception e) {
                MvLog.error(this, "Unexpected default constructor: failed to construct instance of %s, for %s", holderClass, e);
            }
        }

        try {
            Constructor<?> c = holderClass.getDeclaredConstructor(View.class);
            // Cached before it is invoked, so a constructor found here is reused next time even if
            // this call throws.
            constructorWithViewArg = c;
            c.setAccessible(true);
            instance = c.newInstance(converView);
        } catch (Exception e) {
            Exception error1 = e;
            try {
                Constructor<?> c = holderClass.getDeclaredConstructor();
                constructor = c;
                c.setAccessible(true);
                instance = c.newInstance();
            } catch (Exception e1) {
                Exception error2 = e1;
                // When both lookups fail, instance stays null and null is returned.
                MvLog.error(this, "failed to create instance by constructor of %s for %s %s", holderClass, error1, error2);
            }
        }
        return instance;
    }


}
