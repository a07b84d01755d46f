/*
 * Describes a request's named, typed parameters and turns positional values into a flat name/value
 * string array, or looks one value up by name. The constructor reads alternating name/class pairs
 * into two parallel arrays that share an index. getNamedParamArray and getParamByName then walk
 * those arrays alongside the caller's values, up to the shorter of the two lengths, and log a
 * warning when the lengths differ. In getNamedParamArray, collections are type-checked and
 * serialized as arrays, protocol objects become JSON objects, and other values go through
 * String.valueOf.
 */
package com.xiaomi.vip.protocol;

import android.text.TextUtils;

import com.xiaomi.vip.utils.ContainerUtil;
import com.xiaomi.vip.utils.MvLog;
import com.xiaomi.vip.utils.ReflectionUtils;
import com.xiaomi.vip.utils.VipUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

/**
 * 该类用于方便拼接RequestParam等的参数，会进行合法性校验，需要外部保证参数正确性
 */
public class ParamConfig {
	String[] names;
	Class<?>[] paramClsArray;

	/**
	 * Arguments alternate name and class. For example, ("id", Long.class, "tags", String.class)
	 * gives names [id, tags] and classes [Long, String]. An odd count such as three throws
	 * AssertionError, and a null array leaves both arrays null.
	 */
	public ParamConfig(Object... params) {
		if (params != null && (params.length & 1) != 0) {
			throw new AssertionError(String.format("Wrong config, %s", Arrays.toString(params)));
		}

		if (params != null) {
			final int count = params.length / 2;
			names = new String[count];
			paramClsArray = new Class[count];
			for (int i = 0, j = 0; i < names.length; i++) {
				names[i] = (String) params[j++];
				paramClsArray[i] = (Class) params[j++];
			}
		}
	}

	/**
	 * Returns [name0, value0, name1, value1, ...] for the first min(params, names) values, or null
	 * when either side is empty. With the config above and (5L, a list of "a","b"), the list
	 * becomes an array whose first element's class, String, is passed to
	 * ReflectionUtils.isTypeMatched; if each pair is accepted, the result is [id, "5", tags, JSON
	 * array text]. A rejected pair stops the loop and throws AssertionError, so no partial array
	 * is returned.
	 */
	public String[] getNamedParamArray(RequestType type, Object... params) {
		if (!ContainerUtil.hasData(params) || !ContainerUtil.hasData(names)) {
			return null;
		}
		warnIfParamLengthNotMatch(type, params);

		final int count = Math.min(params.length, names.length);
		final String[] data = new String[count * 2];
		boolean isSucc = true;
		for (int i = 0, j = 0; i < count; i++) {
			final Object realParam = convertCollection(params[i]);
			if (!ReflectionUtils.isTypeMatched(paramClsArray[i], getParamClass(realParam))) {
				isSucc = false;
				break;
			}

			data[j++] = names[i];
			if (realParam.getClass().isArray()) {
				data[j++] = JsonParser.toJsonArray((Object[]) realParam);
			} else if (VipUtils.isProtocol(params[i])) { // 自定义协议对象转为json
				data[j++] = JsonParser.toJsonObject(realParam);
			} else {
				data[j++] = String.valueOf(params[i]);
			}
		}

		if (!isSucc) {
			throw new AssertionError(String.format("getNamedParamArray, %s mismatched params, names = %s, params = %s",
					type, Arrays.toString(names), Arrays.toString(params)));
		}

		return data;
	}

	/**
	 * 参数个数与配置的名字个数不一致时打印警告
	 */
	private void warnIfParamLengthNotMatch(RequestType type, Object... params) {
		if (params.length != names.length) {
			MvLog.warn(this, "getNamedParamArray, %s, different param length, names = %s, params = %s", type, Arrays
					.toString(names), Arrays.toString(params));
		}
	}

	private Object convertCollection(Object param) {
		return Collection.class.isAssignableFrom(param.getClass())
				? ((Collection<?>) param).toArray() : param;
	}

	/**
	 * For arrays, only the first element's class is checked. An empty array reports its component
	 * type, which is Object for a Collection's toArray() result.
	 */
	private Class<?> getParamClass(Object realParam) {
		Class<?> paramCls = realParam.getClass();
		if (paramCls.isArray()) {
			Object[] paramArray = (Object[]) realParam;
			if (paramArray.length > 0) {
				paramCls = paramArray[0].getClass();
			} else {
				paramCls = paramArray.getClass().getComponentType();
			}
		}
		return paramCls;
	}

	/**
	 * 通过config中提供的名字来获取param中对应参数的convert值，此方法会进行严格的类型检查
	 */
	public <T> T getParamByName(String key, Class<T> cls, Object... params) {
		if (TextUtils.isEmpty(key) || !ContainerUtil.hasData(params)) {
			return null;
		}
		warnIfParamLengthNotMatch(null, params);

		final int count = Math.min(names.length, params.length);
		for (int i = 0; i < count; i++) {
			if (key.equals(names[i]) && ReflectionUtils.isTypeMatched(paramClsArray[i], cls)
					&& ReflectionUtils.isTypeMatched(cls, params[i].getClass())) {
				return ReflectionUtils.convert(params[i], cls);
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return "ParamConfig{" +
				"names=" + Arrays.toString(names) +
				", paramClsArray=" + Arrays.toString(paramClsArray) +
				'}';
	}

	private static final Map<Class<?>, Class<?>[]> sPrimToBoxMap;
	private static final Map<Class<?>, Class<?>[]> sCompatibleMap;
	static {
		sPrimToBoxMap = ContainerUtil.createMap(0);
		sPrimToBoxMap.put(int.class, new Class<?>[] {
				Integer.class
		});
		sPrimToBoxMap.put(short.class, new Class<?>[] {
				Short.class
		});
		sPrimToBoxMap.put(long.class, new Class<?>[] {
				int.class, Integer.class, Long.class
		});
		sPrimToBoxMap.put(float.class, new Class<?>[] {
				Float.class
		});
		sPrimToBoxMap.put(double.class, new Class<?>[] {
				float.class, Float.class, Double.class
		});

		sCompatibleMap = ContainerUtil.createMap(0);
		sCompatibleMap.put(Long.class, new Class<?>[] {
				int.class, Integer.class, Long.class
		});
		sCompatibleMap.put(Double.class, new Class<?>[] {
				float.class, Float.class, Double.class
		});
	}
}
