/*
 * Adapts a holder class to the adapter's holder factory interface. It picks a reflective creator
 * once at construction and forwards both calls to it. The one-argument constructor targets static
 * or top-level classes. Passing an enclosing instance targets inner classes, which need that
 * instance to be built.
 */
package com.xiaomi.vip.utils;

import android.view.View;

import com.xiaomi.vip.ui.BaseListAdapter;

public class ViewHolderCreator implements BaseListAdapter.IHolderFactory{

    private final BaseListAdapter.IHolderFactory factory;
    public ViewHolderCreator(Class<?> cls) {
        factory = new ViewHolderCreatorForStaticClass(cls);
    }

    public ViewHolderCreator(Object mother, Class<?> cls) {
        factory = new ViewHolderCreatorForInnerClass(mother, cls);
    }

    @Override
    public boolean isHolderInstance(Object holder) {
        return factory.isHolderInstance(holder);
    }

    @Override
    public Object createHolder(View view) {
        return factory.createHolder(view);
    }

    public static BaseListAdapter.IHolderFactory createForStaticClass(Class<?> cls) {
        return new ViewHolderCreator(cls);
    }

    public static BaseListAdapter.IHolderFactory createForInnerClass(Object mother, Class<?> cls) {
        return new ViewHolderCreator(mother, cls);
    }
}
