package io.zennenex.slipstream.reactive.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import io.zennenex.slipstream.reactive.example.GenericUDTFForward4Times;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DeployUDFTest extends ServiceTestBase {

    @Test
    public void forwardsEveryRowFourTimesInInputOrder() {
        start();
        List<Object[]> rows = Arrays.asList(new Object[]{"a", 1}, new Object[]{"b", 2}, new Object[]{"c", 3});
        List<Object> out = values(service.deployUDF("job", rows.iterator(), new GenericUDTFForward4Times(1), jobConf()));
        assertEquals(12, out.size());
        for (int i = 0; i < out.size(); i++) {
            assertArrayEquals(rows.get(i / 4), (Object[]) out.get(i));
        }
    }
}
