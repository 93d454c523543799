/*
 * Pays a 40.5 order by sound. It adds pupil 123456 with a balance of 100 to the server, starts
 * PaymentActivity from MainActivity, and uses the shadowed SonicAir so a SonicTransmitter in the
 * test plays the pupil's phone. The test waits until the transmitter logs its end and the screen
 * shows an order number. It then checks the sale's buyer and authtype on the server, the balance
 * of 100 − 40.5 = 59.5, and the status sequence the phone received.
 */
package ru.lorrorex.swterminal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;
import com.brironex.soniccom2.SonicAir;
import com.brironex.soniccom2.SonicTransmitter;
import com.brironex.soniccom2.utility.AnswerSender;
import org.junit.Test;
import org.robolectric.annotation.Config;
import ru.lorrorex.stubserver.PaymentServer;
import ru.lorrorex.swterminal.activity.MainActivity;
import ru.lorrorex.swterminal.activity.PaymentActivity;

/** Job 7: the pupil's phone sends "123456;4321" by sound, PaymentActivity pays and shows the order. */
@Config(shadows = SonicAir.class)
public class SonicPaymentTest extends AppTestBase {
    @Test
    public void paysBySound() throws Exception {
        PaymentServer.Pupil pupil = new PaymentServer.Pupil();
        pupil.id = 123456;
        pupil.canteenid = 1;
        pupil.balance = 100;
        server.state.pupils.add(pupil);
        MainActivity main = loginToMain();
        SonicAir.reset();
        // Items 3 and 7 cost 25.5 + 15 = 40.5.
        main.onConfirmPaymentPressed(40.5f, "3,7,");
        PaymentActivity payment = start(PaymentActivity.class, shadowOf(main).getNextStartedActivity()).get();
        final TextView top = (TextView) payment.findViewById(R.id.textViewTop);
        waitUntil(SonicAir::hearing); // the receiver starts 200 ms after onResume
        AnswerSender.setBusy(false); // the pupil's phone has its own busy flag
        final SonicAir.Events phone = new SonicAir.Events();
        // The message begins with the pupil id the server looks up.
        new SonicTransmitter(phone, 17000, 200, 2).transmitMessage("123456;4321", "3;2");
        waitUntil(() -> phone.log.contains("end true") && top.getText().toString().contains("№"));
        // The order number is everything after the last "№" on the top line.
        String order = top.getText().toString().replaceAll(".*№", "");
        PaymentServer.Sale sale = server.sale(order);
        assertEquals("123456", sale.studentid);
        assertEquals("sonic", sale.authtype);
        assertEquals(59.5f, pupil.balance, 0.001f);
        // The phone must receive exactly three statuses, then a successful end.
        assertEquals("[status 31, status 32, status 33, end true]", phone.log.toString());
    }
}
