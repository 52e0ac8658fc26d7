/*
 * Drives two payment clients against payment apps installed in setUp: LepayServiceConnectionUtil,
 * whose cashier calls report BasePaymentModel results to an ILepayObserver, and
 * ServiceConnectionUtil, whose order calls report raw strings to an IPayObserver. Results arrive
 * asynchronously, so they go into blocking queues that nextModel and Answers.next poll, with
 * nextModel also idling the main looper. A test has to open a connection and idle before calling,
 * and sign in first if it wants a real answer instead of a sign-in prompt. tearDown closes both
 * connections after every test.
 */
package com.lenovo.leos.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.lenovo.leos.pay.model.AccountResult;
import com.lenovo.leos.pay.model.ErrorCodeResult;
import com.lenovo.leos.pay.model.PaymentResult;
import com.lenovo.leos.push.PsUserServerToolkitL;

import stub.Host;
import stub.PaymentApps;
import stub.pay.PayServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every observer callback lands here in arrival order, so each nextModel call takes the oldest
     * unread result; JUnit makes a new instance, and so a new queue, for each test.
     */
    private final BlockingQueue<BasePaymentModel> models = new LinkedBlockingQueue<>();
    /**
     * The observer's one callback is bound to the queue's add, so every model delivered to it is
     * queued.
     */
    private final ILepayObserver observer = models::add;
    private final Answers answers = new Answers();
    private Activity activity;

    /**
     * Binder-side IPayObserver that queues each string result, so a test can wait for answers sent
     * from other threads.
     */
    static class Answers extends IPayObserver.Stub {
        final BlockingQueue<String> codes = new LinkedBlockingQueue<>();

        @Override
        public void payResult(String code) {
            codes.add(code);
        }

        String next() throws InterruptedException {
            // Returns null if no result comes within 5 seconds, so a missing answer fails the
            // assertion rather than hanging.
            return codes.poll(5, TimeUnit.SECONDS);
        }
    }

    @Before
    public void setUp() throws Exception {
        Host.setUp(app);
        PaymentApps.install(app);
        // setup() brings the activity to resumed, because the payment calls take an Activity and
        // some of them show dialogs on it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Both connections are closed after every test, including tests that never opened one.
        LepayServiceConnectionUtil.closeServiceConnection(app);
        ServiceConnectionUtil.closeServiceConnection(app);
    }

    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Alternates idling the main looper with a 50 ms poll, up to 100 rounds or about 5 s, because
     * some results are only delivered once main-thread work runs; returns null on timeout.
     */
    private BasePaymentModel nextModel() throws InterruptedException {
        BasePaymentModel model = null;
        for (int i = 0; i < 100 && model == null; i++) {
            idle();
            model = models.poll(50, TimeUnit.MILLISECONDS);
        }
        return model;
    }

    /**
     * Registers an account and logs it in through the push toolkit, so the payment calls find a
     * signed-in user and show no sign-in prompt.
     */
    private void signIn() {
        PsUserServerToolkitL.registerAccount(app, "ann@example.com", "pw1", "c1", "1234");
        PsUserServerToolkitL.loginUser(app, "ann@example.com", "pw1");
    }

    private static void cancelSignIn() {
        // Declining the sign-in prompt means clicking the negative button of the latest alert; the
        // idle afterwards lets the cancel result be delivered.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
    }

    @Test
    public void aSignedInUsersCashierCallsReachTheServiceAndComeBackUnpaid() throws Exception {
        signIn();
        LepayServiceConnectionUtil.openServiceConnection(app);
        idle();
        // Parameters are passed as key=value pairs joined by &; the order number 42 in them is
        // expected back on the result.
        LepayServiceConnectionUtil.payment(activity, "app1", "evt1", "order_no=42&amount=5", observer);
        PaymentResult paid = (PaymentResult) nextModel();
        assertEquals("F", paid.getStatus());
        assertEquals("42", paid.getOrderNo());
        LepayServiceConnectionUtil.queryOrderInfo(activity, "app1", "evt1", "order_no=42", observer);
        assertEquals("UNPAID", nextModel().getError_code());
        LepayServiceConnectionUtil.getBalance(activity, "app1", "evt1", "type=cash", observer);
        AccountResult balance = (AccountResult) nextModel();
        // A delta of 0 requires the first balance entry to be exactly 0.0.
        assertEquals(0.0, balance.getAccount_balance_List().get(0).getAccount_balance(), 0);
        LepayServiceConnectionUtil.reCharge(activity, "app1", "evt1", "amount=5", observer);
        assertTrue(nextModel().getBaseResult().contains("reCharge: not paid"));
        // Later calls receive this canned reply; a failed status with res_code LPW_0003 is
        // expected to come back as PAY_0101.
        PayServiceStandIn.answerWith("{\"status\":\"F\",\"res_code\":\"LPW_0003\"}");
        LepayServiceConnectionUtil.payment(activity, "app1", "evt1", "amount=5", observer);
        assertEquals("PAY_0101", nextModel().getError_code());
        // A reply that is not JSON is expected to come back as PAY_9999.
        PayServiceStandIn.answerWith("not json");
        LepayServiceConnectionUtil.getBalance(activity, "app1", "evt1", "type=cash", observer);
        assertEquals("PAY_9999", nextModel().getError_code());

        // Passing null clears the canned reply, and the pay call below then expects its own order
        // number 43 back in the answer.
        PayServiceStandIn.answerWith(null);
        LepayServiceConnectionUtil.pay(activity, "order_no=43", answers);
        // pay answers through the Answers binder rather than the model queue, so the main looper
        // is idled before waiting on it.
        idle();
        assertTrue(answers.next().contains("\"order_no\":\"43\""));
    }

    @Test
    public void aSignedInUsersOrdersAreCreatedPaidAndQueriedUnpaid() throws Exception {
        signIn();
        ServiceConnectionUtil.openServiceConnection(app);
        idle();
        // Parameter keys are mixed case, as in PayAmount, while the answer is checked for the
        // lower-case key payamount.
        ServiceConnectionUtil.createOrder(activity, "AppProductDesc=Gem&PayAmount=5", answers);
        assertTrue(answers.next().contains("\"payamount\":\"5\""));
        // A progress dialog with this message is expected to be showing after the order is
        // created.
        assertEquals("Creating the order...", Shadows.shadowOf((android.app.ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        ContentValues row = new ContentValues();
        row.put("pkgname", app.getPackageName());
        row.put("appid", "A7");
        // queryPayInfo is expected to find the app id by this app's package name in the appstore
        // provider, so the row must exist before the call.
        app.getContentResolver().insert(Uri.parse("content://com.lenovo.provider.appstore.appinfo/apps"), row);
        ServiceConnectionUtil.queryPayInfo(activity, "42", answers);
        assertTrue(answers.next().contains("\"appid\":\"A7\""));
        ServiceConnectionUtil.pay(activity, "OrderNo=42", answers);
        assertTrue(answers.next().contains("\"order_no\":\"42\""));
    }

    @Test
    public void withoutASignedInUserEachPaymentAsksToSignInAndACancelGivesScu0001() throws Exception {
        LepayServiceConnectionUtil.openServiceConnection(app);
        ServiceConnectionUtil.openServiceConnection(app);
        idle();
        LepayServiceConnectionUtil.payment(activity, "app1", "evt1", "amount=5", observer);
        cancelSignIn();
        // Each flow here waits on the sign-in prompt, declines it and expects SCU-0001: as the
        // model's error code for the cashier call, and as the raw string for pay and createOrder.
        assertEquals("SCU-0001", nextModel().getError_code());
        // The idle after this call lets the prompt appear before cancelSignIn reads the latest
        // dialog.
        LepayServiceConnectionUtil.pay(activity, "amount=5", answers);
        idle();
        cancelSignIn();
        assertEquals("SCU-0001", answers.next());
        ServiceConnectionUtil.createOrder(activity, "amount=5", answers);
        cancelSignIn();
        assertEquals("SCU-0001", answers.next());
    }

    @Test
    public void cashierBindsAndAfterCloseACallIsRefusedAsNotBound() {
        boolean[] opened = {false}, closed = {false};
        // The Runnable overloads report the binding: the open callback has run only after the
        // looper is idled, while the close callback has already run by the next line.
        LepayServiceConnectionUtil.openServiceConnection(app, () -> opened[0] = true);
        idle();
        assertTrue(opened[0]);
        LepayServiceConnectionUtil.closeServiceConnection(app, () -> closed[0] = true);
        assertTrue(closed[0]);
        LepayServiceConnectionUtil.payment(activity, "app1", "evt1", "amount=1", observer);
        // poll() without a timeout, so the not-bound refusal must already have been delivered
        // synchronously, with PAY_0100 and status F.
        BasePaymentModel model = models.poll();
        assertEquals("PAY_0100", model.getError_code());
        assertEquals("F", model.getStatus());
    }

    @Test
    public void anErrorAnswerKeepsItsCode() {
        ErrorCodeResult result = new ErrorCodeResult("{\"error_code\":\"PAY_0105\",\"status\":\"F\"}");
        assertEquals("PAY_0105", result.getError_code());
        assertEquals("F", result.getStatus());
    }

    @Test
    public void cashierCallsWithMissingArgumentsFailWithPay0102() {
        LepayServiceConnectionUtil.getBalance(activity, "", "evt1", "amount=1", observer);
        LepayServiceConnectionUtil.queryOrderInfo(activity, "app1", "evt1", "", observer);
        // Both calls are expected to fail at once with PAY_0102: the first has an empty app id,
        // the second empty parameters.
        assertEquals("PAY_0102", models.poll().getError_code());
        assertEquals("PAY_0102", models.poll().getError_code());
    }

    @Test
    public void oldPaymentServicesBindTogetherAndAfterCloseAnOrderIsRefusedWithScu0002() throws Exception {
        boolean[] opened = {false};
        ServiceConnectionUtil.openServiceConnection(app, () -> opened[0] = true);
        idle();
        // The open callback has to fire and isOpenConnection has to report true; after close it
        // must report false, and both createOrder and pay then answer SCU-0002.
        assertTrue(opened[0] && ServiceConnectionUtil.isOpenConnection());
        ServiceConnectionUtil.closeServiceConnection(app);
        assertFalse(ServiceConnectionUtil.isOpenConnection());
        ServiceConnectionUtil.createOrder(activity, "PayAmount=1", answers);
        assertEquals("SCU-0002", answers.next());
        ServiceConnectionUtil.pay(activity, "order1", answers);
        assertEquals("SCU-0002", answers.next());
    }
}
