/*
 * The payment apps on the device under Robolectric: installs com.lenovo.leos.pushengine and
 * com.lenovo.leos.payment (with its pay_wait / verifypay_wait strings), and answers the
 * bind intents of the payment services with the stand-in binders of stub.pay.PayServiceStandIn. As on
 * a device, unbindService doesn't call onServiceDisconnected.
 */
package stub;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

import stub.pay.PayServiceStandIn;

public final class PaymentApps {
    public static final String PUSH_ENGINE = "com.lenovo.leos.pushengine";
    public static final String PAYMENT = "com.lenovo.leos.payment";

    private PaymentApps() {
    }

    public static void install(Application app) {
        PayServiceStandIn.answerWith(null);
        ShadowApplication shadow = Shadows.shadowOf(app);
        shadow.setUnbindServiceCallsOnServiceDisconnected(false);
        OtherAppResources.install(app, PUSH_ENGINE);
        OtherAppResources.serve(app, PAYMENT, "pay_wait", "Creating the order...", "verifypay_wait", "Checking the payment...");
        bind(shadow, PUSH_ENGINE, "ILepayService", PayServiceStandIn.CASHIER);
        for (String pkg : new String[] {PUSH_ENGINE, PAYMENT}) {
            bind(shadow, pkg, "IPayService", PayServiceStandIn.PAY);
            bind(shadow, pkg, "IInternalPayService", PayServiceStandIn.INTERNAL);
        }
    }

    private static void bind(ShadowApplication shadow, String pkg, String service, IBinder binder) {
        Intent intent = new Intent("com.lenovo.leos.pay." + service).setPackage(pkg);
        shadow.setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(pkg, pkg + "." + service), binder);
    }
}
