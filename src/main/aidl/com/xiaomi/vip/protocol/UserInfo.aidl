package com.xiaomi.vip.protocol;

parcelable UserInfo;
