package ru.lorrorex.swterminal;

import org.junit.Test;

import ru.lorrorex.schoolwalletapi.api.ContextKeeper;
import ru.lorrorex.swterminal.activity.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class LoginJobTest extends AppTestBase {

    @Test
    public void firstLoginAuthorizesRegistersPushAndOpensShift() throws Exception {
        MainActivity main = loginToMain();
        assertNotNull(main);
        assertEquals("1", ContextKeeper.getSettings().getSubscriberID());
        assertNotNull(ContextKeeper.getSettings().getPushToken());
        assertEquals(1, server.state.shifts.size());
        assertTrue(server.state.shifts.get(0).open);
    }
}
