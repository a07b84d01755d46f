/*
 * Calls the app's external entry points as another app would, after TestHost.prepare and once the
 * command center has started. The two AIDL services are reached through remote, which hides the
 * local interface so that every call is marshalled through transact. The messenger service is
 * bound by sending a registration message that carries the test's own Messenger as replyTo; its
 * answers collect in mReceived. Queries that depend on the backend are polled until they return
 * non-null. The provider test compares the level in VipProvider's User table with the one from the
 * binder service.
 */
package com.xiaomi.vip.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;

import com.xiaomi.vip.TestHost;
import com.xiaomi.vip.common.IXiaomiVipService;
import com.xiaomi.vip.common.VipProvider;
import com.xiaomi.vip.model.CommandCenter;
import com.xiaomi.vip.protocol.PhoneLevel;
import com.xiaomi.vip.protocol.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import miui.vip.VipMessageUtils;
import miui.vip.VipAchievement;
import miui.vip.VipBanner;
import miui.vip.VipUserInfo;

/**
 * Other apps' calls into the app: the two binder services, the provider and the messenger service,
 * with the app started and answering from the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalServicesTest {
    /**
     * Filled on the main looper by mClient's handler and read by waitForMessage.
     */
    private final List<Message> mReceived = new ArrayList<>();
    private final Messenger mClient = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // A copy is kept because the Looper recycles the delivered message once handleMessage
            // returns; the data bundle is set on the copy explicitly.
            Message copy = Message.obtain(msg);
            copy.setData(msg.getData());
            mReceived.add(copy);
        }
    });

    @Before
    public void start() throws Exception {
        TestHost.prepare();
        assertTrue(TestHost.waitFor(CommandCenter::isStarted, 5000));
    }

    /** The binder as another process sees it: calls are marshalled through onTransact. */
    static IBinder remote(final IBinder local) {
        // Returning null from queryLocalInterface makes Stub.asInterface build a proxy instead of
        // handing back the local object. The proxy's transact lands in onTransact and is forwarded
        // to the real binder, so arguments and results pass through Parcels both ways.
        return new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return null;
            }

            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return local.transact(code, data, reply, flags);
            }
        };
    }

    private Messenger bindMessenger() {
        Messenger service = new Messenger(Robolectric.setupService(VipMessengerService.class).onBind(new Intent()));
        // Message code 8 with mClient as replyTo registers the client. It must be sent before any
        // request whose answer is awaited through waitForMessage.
        Message register = Message.obtain(null, 8);
        register.replyTo = mClient;
        try {
            service.send(register);
        } catch (RemoteException e) {
            // RemoteException is turned into AssertionError, so the helper needs no throws clause.
            throw new AssertionError(e);
        }
        return service;
    }

    private Message waitForMessage(int what) {
        // The wait's result is ignored; the first message with that code, or null after 5 seconds,
        // is returned for the caller to assert on.
        TestHost.waitFor(() -> mReceived.stream().anyMatch(m -> m.what == what), 5000);
        return mReceived.stream().filter(m -> m.what == what).findFirst().orElse(null);
    }

    @Test
    public void vipServiceAnswersUserInfoAndPhoneLevels() throws Exception {
        bindMessenger();
        IXiaomiVipService vip = IXiaomiVipService.Stub.asInterface(
                remote(Robolectric.setupService(XiaomiVipService.class).onBind(new Intent())));
        assertTrue(vip.isAvailable());
        UserInfo[] got = new UserInfo[1];
        // The one-element array lets the lambda keep its last non-null result for the checks after
        // the wait.
        assertTrue(TestHost.waitFor(() -> (got[0] = (UserInfo) call(vip::getCurUserInfo)) != null, 5000));
        assertEquals(12345678L, got[0].userId);

        // numbers the backend knows no level of: asked for, then answered with level 0
        List<String> phones = Arrays.asList("13700000007", "13700000008");
        // The first ask returns null and starts a lookup. Its answer comes to the registered
        // client as message 4 with requestId req-1. The second ask, with a new id, returns the
        // stored levels, both 0.
        assertNull(vip.getVipLevelByPhoneNumber(phones, "req-1"));
        Message answer = waitForMessage(4);
        assertNotNull(answer);
        assertEquals("req-1", answer.getData().getString("requestId"));
        List<PhoneLevel> levels = vip.getVipLevelByPhoneNumber(phones, "req-2");
        assertEquals(2, levels.size());
        assertEquals(0, levels.get(0).level);
        assertEquals(0, levels.get(1).level);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void sdkServiceAnswersUserInfoAchievementsAndBanners() throws Exception {
        miui.vip.IXiaomiVipService sdk = miui.vip.IXiaomiVipService.Stub.asInterface(
                remote(Robolectric.setupService(XiaomiVipSdkService.class).onBind(new Intent())));
        // Slots for the user info, achievements and banners, each filled by its own poll.
        Object[] got = new Object[3];
        assertTrue(TestHost.waitFor(() -> (got[0] = call(sdk::getCurUserInfo)) != null, 5000));
        assertEquals(12345678L, ((VipUserInfo) got[0]).userId);
        assertTrue(TestHost.waitFor(() -> (got[1] = call(sdk::getAchievements)) != null, 5000));
        assertEquals(301L, ((List<VipAchievement>) got[1]).get(0).id);
        assertTrue(TestHost.waitFor(() -> (got[2] = call(sdk::getBanners)) != null, 5000));
        assertEquals("Summer event", ((List<VipBanner>) got[2]).get(0).name);
    }

    interface RemoteCall {
        Object call() throws RemoteException;
    }

    /**
     * Adapts method references that throw RemoteException so they can be used inside the lambdas
     * passed to waitFor.
     */
    private static Object call(RemoteCall c) {
        try {
            return c.call();
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void providerAnswersUserLevel() throws Exception {
        // Here the binder is used without remote, so calls go straight to the local object.
        IXiaomiVipService vip = IXiaomiVipService.Stub.asInterface(
                Robolectric.setupService(XiaomiVipService.class).onBind(new Intent()));
        assertTrue(TestHost.waitFor(() -> {
            UserInfo user = (UserInfo) call(vip::getCurUserInfo);
            // Both values come from the backend asynchronously; the wait ends only when the user's
            // level is positive and the provider reports the same level.
            return user != null && user.level > 0 && providerLevel() == user.level;
        }, 5000));
    }

    private static int providerLevel() {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(VipProvider.User.CONTENT_URI, null, null, null, null);
        c.moveToFirst();
        // Reads the level column of the cursor's first row.
        return c.getInt(c.getColumnIndex("level"));
    }

    @Test
    public void messengerClientGetsLevelIcon() throws Exception {
        Messenger service = bindMessenger();
        // Code 32 with the icon request string set through VipMessageUtils. The answer must come
        // back with the same code, arg1 0, and a pair of the requested name and a resource URI
        // inside the app.
        Message ask = Message.obtain(null, 32);
        VipMessageUtils.setData(ask, "request_vip_icon://level_icon");
        service.send(ask);
        Message answer = waitForMessage(32);
        assertNotNull(answer);
        assertEquals(0, answer.arg1);
        String[] value = (String[]) VipMessageUtils.getValueFrom(answer);
        assertEquals("level_icon", value[0]);
        assertTrue(value[1], value[1].startsWith("android.resource://com.xiaomi.vip/"));
    }
}
