package oracle.jdevimpl.db.adapter;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import javax.naming.RefAddr;

import org.junit.jupiter.api.Test;

class ReferenceTest {

    @Test
    void legacyWorkerRoundTrip() {
        ReferenceWorkerWrapper worker = ReferenceWorkerWrapper.wrap(LegacyWorker.createLegacyWorker());
        RefAddr addr = worker.encrypt("password", "tiger".toCharArray(), "hr");
        assertNotEquals("tiger", addr.getContent());
        assertArrayEquals("tiger".toCharArray(), worker.decrypt(addr, "hr"));
    }
}
