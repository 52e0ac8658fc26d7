package com.lenovo.leos.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import stub.Host;
import stub.PaymentApps;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final BlockingQueue<BasePaymentModel> models = new LinkedBlockingQueue<>();
    private final ILepayObserver observer = models::add;
    private final Answers answers = new Answers();
    private Activity activity;

    static class Answers extends IPayObserver.Stub {
        final BlockingQueue<String> codes = new LinkedBlockingQueue<>();

        @Override
        public void payResult(String code) {
            codes.add(code);
        }

        String next() throws InterruptedException {
            return codes.poll(5, TimeUnit.SECONDS);
        }
    }

    @Before
    public void setUp() throws Exception {
        Host.setUp(app);
        PaymentApps.install(app, true);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        LepayServiceConnectionUtil.closeServiceConnection(app);
        ServiceConnectionUtil.closeServiceConnection(app);
    }

    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cashierBindsAndAfterCloseACallIsRefusedAsNotBound() {
        boolean[] opened = {false}, closed = {false};
        LepayServiceConnectionUtil.openServiceConnection(app, () -> opened[0] = true);
        idle();
        assertTrue(opened[0]);
        LepayServiceConnectionUtil.closeServiceConnection(app, () -> closed[0] = true);
        assertTrue(closed[0]);
        LepayServiceConnectionUtil.payment(activity, "app1", "evt1", "amount=1", observer);
        BasePaymentModel model = models.poll();
        assertEquals("PAY_0100", model.getError_code());
        assertEquals("F", model.getStatus());
    }

    @Test
    public void cashierCallsWithMissingArgumentsFailWithPay0102() {
        LepayServiceConnectionUtil.getBalance(activity, "", "evt1", "amount=1", observer);
        LepayServiceConnectionUtil.queryOrderInfo(activity, "app1", "evt1", "", observer);
        assertEquals("PAY_0102", models.poll().getError_code());
        assertEquals("PAY_0102", models.poll().getError_code());
    }

    @Test
    public void oldPaymentServicesBindTogetherAndAfterCloseAnOrderIsRefusedWithScu0002() throws Exception {
        boolean[] opened = {false};
        ServiceConnectionUtil.openServiceConnection(app, () -> opened[0] = true);
        idle();
        assertTrue(opened[0] && ServiceConnectionUtil.isOpenConnection());
        ServiceConnectionUtil.closeServiceConnection(app);
        assertFalse(ServiceConnectionUtil.isOpenConnection());
        ServiceConnectionUtil.createOrder(activity, "PayAmount=1", answers);
        assertEquals("SCU-0002", answers.next());
        ServiceConnectionUtil.pay(activity, "order1", answers);
        assertEquals("SCU-0002", answers.next());
    }
}
