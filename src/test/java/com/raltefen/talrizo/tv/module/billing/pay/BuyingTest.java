/*
 * Tests buying against the test server. It covers the membership screen's plans and extras, paying
 * for a product by QR while the server holds the order state, and a program purchase that resumes
 * after a QR login. It also covers PurchaseHelper.purchaseOrRun. Tests call signIn to pick the
 * account or leave the user logged out, and run to advance app time. Server hooks such as markPaid
 * and confirmQrLogin stand in for what the phone would do.
 */
package com.raltefen.talrizo.tv.module.billing.pay;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltefen.talrizo.tv.R;
import com.raltefen.talrizo.tv.app.BaseActivityTV;
import com.raltefen.talrizo.tv.module.user.LoginActivity;
import com.raltefen.talrizo.tv.module.user.WeChatLoginActivity;
import com.talrizo.core.app.AppManager;
import com.talrizo.core.bean.Product;
import com.talrizo.core.bean.Program;
import com.talrizo.core.util.JsonUtils;
import com.talrizo.testing.AppDriver;
import com.talrizo.testing.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BuyingTest extends ServerTestBase {

    /**
     * Launches the membership screen and gives it 1500 ms to load the server's products.
     */
    private AppDriver openMembership() throws Exception {
        AppDriver app = new AppDriver().launch(RalteFenPaymemberActivity.class, new Intent(RuntimeEnvironment.getApplication(), RalteFenPaymemberActivity.class));
        app.run(1500);
        return app;
    }

    @Test
    public void membershipPlansShowServerPricesServiceAndDeviceIdAndALoggedOutClickOpensLogin() throws Exception {
        AppDriver app = openMembership();
        // The one-year plan shows the server's limit price of 168 and original price of 198 in
        // these fixed formats.
        assertEquals("¥168/一年", ((TextView) app.top().findViewById(R.id.one_year)).getText().toString());
        assertEquals("原价¥198", ((TextView) app.top().findViewById(R.id.one_year_remark)).getText().toString());

        app.top().findViewById(R.id.customer_service).performClick();
        android.app.Dialog service = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(service.isShowing());
        // The customer-service dialog draws its QR code as a bitmap.
        assertTrue(((ImageView) service.findViewById(R.id.qr_image)).getDrawable() instanceof BitmapDrawable);
        service.dismiss();
        // Seven alternating presses, LEFT first, are the key sequence that makes the device id
        // visible.
        for (int i = 0; i < 7; i++) {
            app.press(i % 2 == 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT);
        }
        TextView device = (TextView) app.top().findViewById(R.id.tv_device_id);
        assertEquals(View.VISIBLE, device.getVisibility());
        assertEquals(AppManager.getInstance().getDeviceId(), device.getText().toString());

        // When logged out, choosing a plan opens LoginActivity instead of paying.
        app.top().findViewById(R.id.one_year_layout).performClick();
        app.run(500);
        assertEquals(LoginActivity.class, app.top().getClass());
    }

    @Test
    public void aLoggedInClickPaysTheChosenProductByQr() throws Exception {
        signIn("ann");
        AppDriver app = openMembership();
        app.top().findViewById(R.id.six_month_layout).performClick();
        app.run(500);
        assertEquals(QrPaymentActivity.class, app.top().getClass());
        // The product travels as JSON in PRODUCT_BEAN, with its id again in PRODUCT_ID; both must
        // be 102, the product behind the six-month layout.
        Product product = JsonUtils.fromJson(app.top().getIntent().getStringExtra("PRODUCT_BEAN"), Product.class);
        assertEquals(102, product.getId());
        assertEquals(102, app.top().getIntent().getLongExtra("PRODUCT_ID", -1));
    }

    @Test
    public void theQrScreenWaitsWhileUnpaidAndReturnsOncePaid() throws Exception {
        signIn("bob");
        Product product = new Product();
        product.setId(103);
        product.setName("一个月会员");
        // Only the extras QrPaymentActivity reads are set, so the screen opens directly without
        // the plan screen before it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QrPaymentActivity.class)
                .putExtra("PRICE", "25").putExtra("PRODUCT_BEAN", JsonUtils.toJson(product)).putExtra("VIP_DEADLINE", "2027-01-15");
        AppDriver app = new AppDriver().launch(QrPaymentActivity.class, intent);
        app.run(4000);
        Activity qr = app.top();
        // Two orders exist by now; marking the second one paid is what brings up the success
        // layout.
        assertEquals(2, server.orderIds().size());
        assertTrue(((ImageView) qr.findViewById(R.id.web_weixin_qr)).getDrawable() instanceof BitmapDrawable);
        assertEquals(View.GONE, qr.findViewById(R.id.success_layout).getVisibility());
        // While the order is unpaid, the screen stays open and keeps waiting.
        assertFalse(qr.isFinishing());

        server.markPaid(server.orderIds().get(1));
        app.run(4000);
        assertEquals(View.VISIBLE, qr.findViewById(R.id.success_layout).getVisibility());
        // Thirty more seconds let the success screen close itself with RESULT_OK.
        app.run(30000);
        assertTrue(qr.isFinishing());
        assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(qr).getResultCode());
    }

    @Test
    public void aProgramsPurchaseResumesAfterLoginAndItsScreenClosesOncePaid() throws Exception {
        // Program 2 is paid and no one is signed in, so choosing a plan first asks for a login.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RalteFenPayProgramActivity.class).putExtra("K_I_PROGRAMID", 2);
        AppDriver app = new AppDriver().launch(RalteFenPayProgramActivity.class, intent);
        app.run(1500);
        Activity pay = app.top();
        assertEquals("「Dance workout」", ((TextView) pay.findViewById(R.id.program_title)).getText().toString());
        assertEquals("¥19.9/年", ((TextView) pay.findViewById(R.id.one_year)).getText().toString());
        assertEquals("原价¥30", ((TextView) pay.findViewById(R.id.one_year_remark)).getText().toString());

        pay.findViewById(R.id.one_year_layout).performClick();
        app.run(500);
        assertEquals(WeChatLoginActivity.class, app.top().getClass());
        // confirmQrLogin confirms the first open login scene as user dan. The purchase then
        // resumes at the QR payment screen for product 201 without another click.
        server.confirmQrLogin(server.openScenes().get(0), "dan");
        app.run(3000);
        assertEquals(QrPaymentActivity.class, app.top().getClass());
        assertEquals(201, app.top().getIntent().getLongExtra("PRODUCT_ID", -1));

        app.run(2000);
        // The program screen stays open under the payment screen until an order is paid.
        assertFalse(pay.isFinishing());
        // Every order is marked paid, because the test doesn't single out the one the payment
        // screen made.
        for (long order : server.orderIds()) {
            server.markPaid(order);
        }
        app.run(4000);
        assertTrue(pay.isFinishing());
    }

    /**
     * A bare screen passed to PurchaseHelper as its host activity.
     */
    public static class Host extends BaseActivityTV {
        @Override
        protected void initContent(Bundle extras) {
        }
    }

    @Test
    public void purchaseOrRunRunsTheActionForAFreeProgramOnly() throws Exception {
        signIn("cat");
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // ran[0] counts calls of the run action; ran[1] counts calls of either of the two later
        // callbacks.
        final int[] ran = {0, 0};
        Program free = new Program();
        free.setId(1);
        free.setFlagFee(Program.FEE_FREE);
        PurchaseHelper.purchaseOrRun(host, free, false, () -> ran[0]++, r -> ran[1]++, r -> ran[1]++);
        // A free program runs the action at once, within the call, because this assert comes
        // straight after with no waiting.
        assertEquals(1, ran[0]);

        Program paid = new Program();
        paid.setId(3);
        paid.setFlagFee(Program.FEE_PAID);
        PurchaseHelper.purchaseOrRun(host, paid, false, () -> ran[0]++, r -> ran[1]++, r -> ran[1]++);
        // A paid program goes to the server instead; waiting for one of the two callbacks shows
        // the purchase path ended without running the action.
        await(() -> ran[1] == 1);
        assertEquals(1, ran[0]);
    }
}
