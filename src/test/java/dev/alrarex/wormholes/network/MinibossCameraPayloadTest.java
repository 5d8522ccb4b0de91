/*
 * Encodes a miniboss camera payload into a buffer and decodes it back. It checks that the result
 * equals the original and that decoding reads every written byte.
 */
package dev.alrarex.wormholes.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import org.junit.jupiter.api.Test;

class MinibossCameraPayloadTest {
    @Test
    void survivesItsCodec() {
        MinibossCameraPayload sent = new MinibossCameraPayload(1.5, 64, -3.25, 0.5, 70.125, -8, 55f);
        ByteBuf buffer = Unpooled.buffer();
        MinibossCameraPayload.CODEC.encode(buffer, sent);
        assertEquals(sent, MinibossCameraPayload.CODEC.decode(buffer));
        assertEquals(0, buffer.readableBytes());
    }
}
