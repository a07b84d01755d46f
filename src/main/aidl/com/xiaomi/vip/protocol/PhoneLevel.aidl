package com.xiaomi.vip.protocol;

parcelable PhoneLevel;
