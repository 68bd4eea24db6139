package net.bravovan.launcher.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;

import org.junit.jupiter.api.Test;

import net.bravovan.launcher.Stand;

class ProfileShareTest {

    @Test
    void unknownCodeSaysSo() throws Exception {
        Stand.stub();
        assertEquals("No profile has that code", assertThrows(IOException.class, () -> ProfileShare.fetch("velo-zzzzzz")).getMessage());
    }
}
