package ru.bribelia.eda;

import org.junit.Test;

import ru.bribelia.eda.app.EdaApplication;

import static org.junit.Assert.assertEquals;

public class AuthorizationTest extends AppTest {

    @Test
    public void logsInWithEmailAndPassword() throws Exception {
        login("anna@example.com", "anna123");
        assertEquals(1, EdaApplication.getRegistry().getCurrentUserId());
    }
}
