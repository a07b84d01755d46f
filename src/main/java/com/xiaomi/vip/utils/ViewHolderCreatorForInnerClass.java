/*
 * Builds list holders of an inner class by reflection, passing the stored enclosing instance as
 * the first constructor argument. It first tries a constructor taking the enclosing object and a
 * View, then one taking only the enclosing object. Whichever constructor it finds is cached, so
 * later calls skip the lookup. isHolderInstance lets the adapter reuse holders of the same class.
 */
package com.xiaomi.vip.utils;

import android.view.View;

import com.xiaomi.vip.ui.BaseListAdapter;

import java.lang.reflect.Constructor;

/**
 * For holder classes that are inner (non-static) classes.
 *
 */
public class ViewHolderCreatorForInnerClass implements BaseListAdapter.IHolderFactory {

    private Constructor<?> ctrWithParentAndArg;
    private Constructor<?> ctrWithParent;
    private final Object motherInstance;
    private final Class<?> nestedClass;

    public ViewHolderCreatorForInnerClass(Object mother, Class<?> cls) {
        nestedClass = cls;
        this.motherInstance = mother;
        // A class that is not inner only logs an error; construction goes on.
        if (!ReflectionUtils.isInnerClass(nestedClass)) {
            MvLog.error(this, "%s is static or outer class", cls);
        }
    }

    @Override
    public boolean isHolderInstance(Object holder) {
        return nestedClass.isInstance(holder);
    }

    @Override
    public Object createHolder(View converView) {
        Object instance = null;
        // Cached constructors are tried first. If invoking one throws, the method falls through to
        // a fresh lookup.
        if (ctrWithParentAndArg != null) {
            try {
                instance = ctrWithParentAndArg.newInstance(motherInstance, converView);
                return instance;
            } catch (Exception e) {
                MvLog.error(this, "failed to create instance by cached one-arg constructor of %s for %s", nestedClass, e);
            }
        }

        if (ctrWithParent != null) {
            try {
                instance = ctrWithParent.newInstance(motherInstance);
                return instance;
            } catch (Exception e) {
                MvLog.error(this, "failed to create instance by cached default constructor of %s for %s", nestedClass, e);
            }
        }

        try {
            // The lookup uses the runtime class of motherInstance, which must match the declared
            // enclosing type exactly. The constructor is cached before it is invoked.
            Constructor<?> con = nestedClass.getDeclaredConstructor(motherInstance.getClass(), View.class);
            ctrWithParentAndArg = con;
            con.setAccessible(true);
            instance = con.newInstance(motherInstance, converView);
        } catch (Exception e) {
            MvLog.verbose(this, "failed to create instance by constructor of %s for %s", nestedClass, e);
            Exception err1 = e;
            try {
                Constructor<?> con = nestedClass.getDeclaredConstructor(motherInstance.getClass());
                ctrWithParent = con;
                con.setAccessible(true);
                instance = con.newInstance(motherInstance);
            } catch (Exception e1) {
                MvLog.verbose(this, "failed to create instance by default constructor of %s for %s", nestedClass, e1);
                Exception err2 = e1;
                // When both lookups fail, null is returned after both exceptions are logged.
                MvLog.error(this, "failed to create instance by constructor of %s for %s %s", nestedClass, err1, err2);
            }
        }
        return instance;
    }
}
